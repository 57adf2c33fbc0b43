package app.landscape.crop

/** A page for a landscape made without a photo of its own: nothing to edit, Finish opens it. */
class AlternatePage : SavePage("Landscape", "This landscape has nothing to edit")
