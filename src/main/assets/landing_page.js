window.adRock = window.adRock || {};
window.adRock.setOption = function (value, id) {
  var field = document.getElementById("adrock_option_" + id);
  if (field) { field.value = value; }
};
