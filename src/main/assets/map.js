// The page side of the map screens' bridge "andromomap". No map tiles can be fetched or drawn
// here: the map is a plain area with the place's marker at its centre and the user's marker
// placed around it by the difference in degrees.
var SPAN_DEGREES = 0.2;
var body = document.body;
var place = {name: body.dataset.name, lat: parseFloat(body.dataset.lat), lng: parseFloat(body.dataset.lng)};

function element(tag, className, text, parent) {
  var node = document.createElement(tag);
  node.className = className;
  if (text) node.textContent = text;
  parent.appendChild(node);
  return node;
}

function coordinates(lat, lng) {
  return lat.toFixed(5) + ', ' + lng.toFixed(5);
}

function setPosition(marker, lat, lng) {
  var x = 50 + (lng - place.lng) / SPAN_DEGREES * 100;
  var y = 50 - (lat - place.lat) / SPAN_DEGREES * 100;
  marker.style.left = Math.min(100, Math.max(0, x)) + '%';
  marker.style.top = Math.min(100, Math.max(0, y)) + '%';
}

var map = element('div', 'map', null, body);
var placeMarker = element('div', 'marker place', null, map);
var userMarker = element('div', 'marker user', null, map);
var userText = element('p', 'user-text', null, body);
var locateButton = element('button', 'locate', 'My location', body);
var infoWindow = element('div', 'info', null, body);
setPosition(placeMarker, place.lat, place.lng);

// Reads the stored position from the app and shows the user's marker when there is one.
function showMyLocation() {
  if (!andromomap.isLocationAvailable()) return;
  var lat = andromomap.getLatitude();
  var lng = andromomap.getLongitude();
  setPosition(userMarker, lat, lng);
  userText.textContent = 'You are at ' + coordinates(lat, lng);
  userMarker.style.display = userText.style.display = 'block';
}

// Called by the app when location is refused.
function hideMyLocation() {
  userMarker.style.display = userText.style.display = 'none';
}

// Called by the app after a refresh: true when the stored position changed, false when the new
// fix was no better and was dropped.
function refreshCurrentLocationMarker(changed) {
  if (changed) showMyLocation();
}

// Called by the app when the configuration changes.
function closeActiveInfoWindow() {
  infoWindow.style.display = 'none';
}

function openInfoWindow() {
  infoWindow.textContent = '';
  element('h2', 'name', place.name, infoWindow);
  element('p', 'coordinates', coordinates(place.lat, place.lng), infoWindow);
  if (andromomap.isNavigationAppAvailable(place.lat, place.lng)) {
    element('button', 'navigate', 'Navigate', infoWindow).onclick = function () {
      andromomap.navigateToLocation(place.lat, place.lng);
    };
  }
  infoWindow.style.display = 'block';
}

placeMarker.onclick = function (event) {
  event.stopPropagation();
  openInfoWindow();
};
map.onclick = closeActiveInfoWindow;
locateButton.onclick = function () {
  andromomap.refreshCurrentLocation();
};
window.addEventListener('pagehide', function () {
  andromomap.stopLocationRequest();
});
if (window.andromomap) showMyLocation();
