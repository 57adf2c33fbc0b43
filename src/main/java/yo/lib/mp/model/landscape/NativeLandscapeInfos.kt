/*
 * Registers the built-in landscapes by turning a fixed list of hand-written description texts into
 * info objects and adding each one to LandscapeInfoCollection. The private array holds one
 * description per landscape. load walks the array in order, calls createInfo on each entry,
 * applies per-id trial overrides, then puts the result into the collection. The texts mix unquoted
 * and quoted keys, string and bare numeric values, and string values that span several lines, so
 * whatever createInfo parses them with has to accept that relaxed syntax.
 */
package yo.lib.mp.model.landscape

object NativeLandscapeInfos {
    const val ASSETS_SHARE_PATH = "landscape/share"

    /**
     * Entries are processed in array order, so this order is the order in which infos reach the
     * collection. Each description is a raw string literal, so any change to a key name or value
     * here changes what createInfo reads. Only the first text (village) and the last (sky) omit
     * the portrait block. The Ocean entry is the only one with water and surpriseMenuUi sections,
     * and both Experiment and Ocean carry a propertiesUi list.
     */
    private val DESCRIPTIONS = arrayOf(
        NativeLandscapeDescription(
            """{name:"Village", type:"plugin", id:"com.yowindow.village",
   width:"960", height:"960", horizonLevel:"785",
	portrait:{
		pivot:{
			x:"420",
			y:"960"
		},
		undisclosedSize: {
			width:"540",
			height:"0"
		}
	},
about:"(C) Example Studio
Art: Mark Fenwick
Programming: Daniel Horne"
}"""
        ),
        NativeLandscapeDescription(
            """{
    name:"Experiment", 
    type:"plugin", 
    id:"com.yowindow.village2",
    width:"960", 
    height:"960", 
    horizonLevel:"610",
    yMinPan:"780",
	portrait:{
		pivot:{
			x:"420",
			y:"780"
		},
		undisclosedSize: {
			width:"500",
			height:"0"
		}
	},
    landscape:{
		pivot: {
			x: "420",
            y: "760"
        },
        undisclosedSize: {
            width:"960",
            height:"0"
        }
    },
        "propertiesUi": [
        {
            "type": "checkBox",
            "id": "navGraph",
            "label": "Navigation graph",
            "default": "false",
            "development": "true"
        }
    ],

about:"(C) Example Studio
Art: Mark Fenwick, Clara Wendt
Programming: Daniel Horne"
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Town", type: "plugin", id: "com.yowindow.town",
   width: "1786", height: "1200", horizonLevel: "840",
   hudConflictLevel : "731",
   about: "(C) Example Studio
Art: Irene Falk, Mark Fenwick, Oscar Brandt, Clara Wendt
Programming: Daniel Horne",
	portrait:{
		pivot:{
			x:"893",
			y:"1200"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Americana", type: "plugin", id: "com.yowindow.americana",
   width: "1200", height: "1200", horizonLevel: "815",
   hudConflictLevel : "731",
   about: "(C) Example Studio
Art: Art: Lena Marsh, Victor K. Hale
Programming: Daniel Horne",
	portrait:{
		pivot:{
			x:"600",
			y:"1200"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Station", type: "plugin", id: "com.yowindow.station",
   width: "1200", height: "1200", horizonLevel: "860",
   hudConflictLevel : "740",
   about: "(C) Example Studio
Art: Lena Marsh, Victor K. Hale
Programming: Daniel Horne",
	portrait:{
		pivot:{
			x:"600",
			y:"1200"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Valley", type: "plugin", id: "com.yowindow.valley",
   width: "1280", height: "960", horizonLevel: "750",
   about: "(C) Example Studio
Art: Mark Fenwick, Peter Lund
Programming: Daniel Horne",
	portrait:{
		pivot:{
			x:"570",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Seaside", type: "plugin", id: "com.yowindow.seaside",
    width: "960", height: "960", horizonLevel: "715",
    about: "(C) Example Studio
Art: Peter Lund, Mark Fenwick
Programming: Daniel Horne",
	portrait:{
		pivot:{
			x:"480",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Airport", type: "plugin", id: "com.yowindow.airport",
   width: "1600", height: "960", horizonLevel: "806",
   about: "(C) Example Studio
Art: Irene Falk, Mark Fenwick
Programming: Daniel Horne",
	portrait:{
		pivot:{
			x:"800",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Pagoda", type: "plugin", id: "com.yowindow.oriental",
   width: "960", height: "960", horizonLevel: "795",
   about: "(C) Example Studio
Art: Irene Falk, Mark Fenwick
Programming: Daniel Horne",
	portrait:{
		pivot:{
			x:"480",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """
{
    name:"Ocean", 
    type:"plugin", 
    id:"com.yowindow.ocean",
    width:"960", 
    height:"200", 
    horizonLevel:"0",
    yMaxPan:"150",
    about:"(C) Example Studio",
	portrait:{
		pivot:{
			x:"480",
			y:"200"
		},
		undisclosedSize: {
			width:"400",
			height:"0"
		}
	},
	landscape:{
		pivot:{
			x:"480",
			y:"200"
		},
		undisclosedSize: {
			width:"960",
			height:"0"
		}
	},
    "water": {
        "type": "ocean",
        "horizonLevel": 0,
        "cameraAltitudeMeters": 10,
        "cameraFieldOfViewDegrees": 70,
        "reflectionShift": 0.0,
        "oceanFlowDirectionDegrees" : 0,
        "color":"#0d6ea6"
    },
    "propertiesUi": [
        {
            "type": "checkBox",
            "id": "fishAndShips",
            "label": "Fish and ships",
            "default": "true"
        },
        {
            "type": "checkBox",
            "id": "sand",
            "label": "Sand",
            "default": "true"
        }
        ,
        {
            "type": "checkBox",
            "id": "ice",
            "label": "Ice",
            "default": "false"
        }
    ],
    "surpriseMenuUi": [
        {
            "id": "titanic",
            "label": "Titanic",
            "emoji": "🛳"
        },
        {
            "id": "yellowSubmarine",
            "label": "Yellow submarine",
            "emoji": "🌼"
        }
    ]
    
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Sky", type: "plugin", id: "com.yowindow.sky",
   width: "1280", height: "1280",
   about: "(C) Example Studio
Art: Mark Fenwick
Programming: Daniel Horne"
}"""
        )
    )

    /**
     * Builds and registers one info per description, making no other check. For example, the entry
     * whose id is "com.yowindow.station" leaves the loop with trialDaysCounter 7 and rewardedTrial
     * false. An entry such as "com.yowindow.village" passes through unchanged and keeps whatever
     * createInfo gave it. Every call creates new info objects and puts them again. What happens to
     * a repeated id is decided by LandscapeInfoCollection.
     */
    fun load() {
        for (i in DESCRIPTIONS.indices) {
            val description = DESCRIPTIONS[i]
            // createInfo runs inside the loop, so each call to load parses every text again
            // instead of reusing earlier results.
            val info = description.createInfo()
            // The overrides are applied before put, so the collection only ever receives the
            // adjusted info. The test compares against the id parsed from the description text, so
            // changing that id in the string silently drops the override.
            if ("com.yowindow.station" == info.id) {
                info.trialDaysCounter = 7
                info.rewardedTrial = false
            }
            // This is the same override as the one for station. The two ids differ, so at most one
            // of the two branches applies to any info.
            if ("com.yowindow.ocean" == info.id) {
                info.trialDaysCounter = 7
                info.rewardedTrial = false
            }
            // Registration comes last, after any override has been applied to the info.
            LandscapeInfoCollection.put(info)
        }
    }
}
