package app.landscape.crop

/** The last page when the sky cut-out is skipped: the landscape is ready and Finish opens it. */
class LandscapePage : SavePage("Landscape", "Your landscape is ready")
