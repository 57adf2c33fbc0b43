package organizer

import androidx.fragment.app.Fragment

/** A fragment of the organizer screens that back pops from the fragment back stack. */
open class OrganizerFragment : Fragment()
