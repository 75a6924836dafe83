package uz.bunkajon.tv

/** The admin panel's start: the portal activity with adminMode on. */
class AdminActivity : MainActivity() {
    override val adminMode: Boolean = true
}
