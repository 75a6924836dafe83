package uz.bunkajon.tv

/** The car dock's start: the portal activity with carMode on. */
class CarActivity : MainActivity() {
    override val carMode: Boolean = true
}
