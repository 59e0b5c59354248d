// The script of a custom LUT effect; CustomJsCreator fills in the three parts.
var template = {};

function onStart(entityManager) {
[INIT_CODE]
[UNIFORM_CODE]
}

function onUpdate(entityManager, currentTime) {
[UPDATE_CODE]
}
