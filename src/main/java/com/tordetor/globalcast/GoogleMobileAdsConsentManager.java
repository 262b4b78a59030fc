package com.tordetor.globalcast;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Manages the consent logic for requesting consent for Google Mobile Ads and interacting with the
 * UMP SDK.
 */
public class GoogleMobileAdsConsentManager {

	private final Activity activity;
	private final ConsentInformation consentInformation;

	/**
	 * Constructor.
	 *
	 * @param activity Activity.
	 */
	public GoogleMobileAdsConsentManager(Activity activity) {
		this.activity = activity;
		this.consentInformation = UserMessagingPlatform.getConsentInformation(activity);
	}

	/**
	 * Returns True if ads can be requested.
	 *
	 * @return True if ads can be requested, otherwise false.
	 */
	public boolean canRequestAds() {
		return consentInformation.canRequestAds();
	}

	/**
	 * Returns True if the privacy options entry point is required.
	 *
	 * @return True if the privacy options entry point is required, otherwise false.
	 */
	public boolean isPrivacyOptionsRequired() {
		// Only REQUIRED counts. Any other status, including unknown, gives false.
		return consentInformation.getPrivacyOptionsRequirementStatus()
				== ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
	}

	/**
	 * Interface definition for a callback to be invoked when consent gathering is complete.
	 */
	public interface OnConsentGatheringCompleteListener {
		void consentGatheringComplete(FormError error);
	}

	/**
	 * Helper method to call the UMP SDK methods to request consent information and load/show a
	 * consent form if necessary.
	 */
	public void gatherConsent(
			OnConsentGatheringCompleteListener onConsentGatheringCompleteListener) {

		new ConsentDebugSettings.Builder(this.activity)
		  .build();

		ConsentRequestParameters params =
				new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

		// Request an update to the consent information.
		this.consentInformation.requestConsentInfoUpdate(
				activity,
				params,
				() ->
						UserMessagingPlatform.loadAndShowConsentFormIfRequired(
								activity,
								loadAndShowError -> {
									// Consent has been gathered.
									onConsentGatheringCompleteListener.consentGatheringComplete(
											loadAndShowError);
								}),
				requestConsentError -> {
					// Consent gathering failed.
					onConsentGatheringCompleteListener.consentGatheringComplete(requestConsentError);
				});
	}

	/** Helper method to call the UMP SDK method to show the privacy options form. */
	public void showPrivacyOptionsForm(
			Activity activity, ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener) {
		UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener);
	}

	/*
		Returns an MD5-hashed device id
	 */
	private static String getEncodedDeviceId(Context context)
	{
		String androidId =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		String devIDShort = null;

		// A null id or an emulator hashes one fixed string, so all such devices share the same id.
		if (androidId == null || isEmulator())
			devIDShort = md5("emulator");
		else
			devIDShort = md5(androidId);

		if (devIDShort != null)
			return devIDShort.toUpperCase(Locale.US);
		else
			return null;
	}

	/*
	Create a md5 hash of an input string
	 */
	private static String md5(final String s)
	{
		// Null or empty input returns null, and getEncodedDeviceId then returns null as well.
		if (null == s || s.length() <= 0)
			return null;

		try
		{
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes(), 0, s.length());
			// The %032X format zero-pads, so a digest with a small leading byte still gives 32
			// uppercase hex digits. For example, a digest starting 0x0A prints as "0A...". Signum
			// 1 keeps the value non-negative.
			return String.format("%032X", new BigInteger(1, digest.digest()));
		}
		catch (NoSuchAlgorithmException e)
		{
			return s.substring(0, 32);
		}
	}

	private static boolean isEmulator()
	{
		// All three build fields must match for the device to count as an emulator.
		return  (Build.BOARD.equals("unknown")) &&
				(Build.DEVICE.equals("generic")) &&
				(Build.BRAND.equals("generic"));
	}
}
