// Shared by current*.html, hourly*.html and daily*.html; each page sets K (its kind) and L (labels).
var U = 'metric', D, M;

function setUnits(u) { U = u; if (D) draw(); }

function showMap(p) { M = p; }

function showForecast(t) {
  // An empty forecast means that the data could not be fetched.
  if (!t) { document.body.textContent = ''; el(document.body, 'h2', 'The forecast is currently unavailable. Please try again later.'); return; }
  D = JSON.parse(t);
  var id = D.city ? D.city.id : D.id;
  if (window.GLOBALCAST && id) GLOBALCAST.getCityID(id);
  draw();
}

function tp(k) {
  var f = U == 'imperial';
  return Math.round(f ? (k - 273.15) * 1.8 + 32 : k - 273.15) + (f ? '°F' : '°C');
}

function el(p, t, s) {
  var e = document.createElement(t);
  if (s != null) e.textContent = s;
  return p.appendChild(e);
}

function row(t, a, h) { var r = el(t, 'tr'); a.forEach(function (s) { el(r, h || 'td', s); }); }

// Times are shown in the place's own time zone when the JSON gives its offset.
function tm(dt, o) {
  var z = D.city.timezone;
  if (z != null) o.timeZone = 'UTC';
  return new Date((dt + (z || 0)) * 1000).toLocaleString(document.documentElement.lang, o);
}

function draw() {
  var b = document.body, c = D.city || { name: D.name, country: D.sys.country }, t;
  b.textContent = '';
  el(b, 'h1', L.t);
  el(b, 'h2', c.name + (c.country ? ', ' + c.country : ''));
  if (K == 'current') {
    var m = D.main, w = D.wind.speed;
    el(b, 'p', D.weather[0].description).className = 'd';
    el(b, 'p', tp(m.temp)).className = 't';
    t = el(b, 'table');
    row(t, [L.f, tp(m.feels_like)]);
    row(t, [L.h, m.humidity + '%']);
    row(t, [L.w, U == 'imperial' ? Math.round(w * 2.237) + ' mph' : Math.round(w * 10) / 10 + ' m/s']);
    row(t, [L.p, m.pressure + ' hPa']);
    if (D.uvindex != null) row(t, [L.u, D.uvindex]);
    if (M) row(t, [L.c, M.lat.toFixed(2) + ', ' + M.lon.toFixed(2)]);
  } else {
    t = el(b, 'table');
    if (K == 'daily') row(t, ['', L.lo, L.hi, ''], 'th');
    D.list.forEach(function (i) {
      row(t, K == 'hourly'
        ? [tm(i.dt, { weekday: 'short', hour: 'numeric', minute: '2-digit' }), tp(i.main.temp), i.weather[0].description]
        : [tm(i.dt, { weekday: 'short', month: 'short', day: 'numeric' }), tp(i.temp.min), tp(i.temp.max), i.weather[0].description]);
    });
  }
}
