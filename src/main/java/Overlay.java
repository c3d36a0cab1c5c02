/**
 * An element that goes into Document.sprites when added to a widget screen.
 */
class Overlay extends Element {
}
