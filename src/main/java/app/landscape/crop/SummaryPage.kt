package app.landscape.crop

/** The horizon level page: the user lines the horizon up; Done goes back to the page that opened it. */
class SummaryPage : SavePage("Horizon Level", "Move the landscape so the line lies on the horizon")
