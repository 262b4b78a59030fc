/*
 * Satellite screen that is WebContainerView unchanged: URL extra, zoom and ads.
 */
package com.tordetor.globalcast;

public class SatelliteView extends WebContainerView {}
