/*
 * Turns a fixed set of built-in landscapes into LandscapeInfo records and adds them to the shared
 * LandscapeInfoCollection. Each entry pairs a deferred builder with manifest JSON text.
 * registerAll walks the entries in array order and passes each one to createInfo. createInfo
 * parses the JSON into a sealed manifest, attaches the builder and applies per-id extras. It also
 * derives a local path from the id with its built-in prefix removed.
 */
package app.landscape.catalog

import kotlinx.serialization.json.jsonObject
import rs.lib.mp.Flags
import rs.lib.mp.json.JsonUtils
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.SkyLandscape
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import app.landscape.LandscapeDrawables
import app.landscape.airport.AirportLandscape
import app.landscape.americana.TownLandscape as AmericanTownLandscape
import app.landscape.ocean.OceanLandscape
import app.landscape.pagoda.WinterLandscape as OrientalLandscape
import app.landscape.seaside.SeasideLandscape
import app.landscape.station.TownLandscape as KievStationLandscape
import app.town.scene.TownLandscape
import app.landscape.buildings.WinterLandscape as ValleyLandscape
import app.landscape.ambient.HorseLandscape
import app.landscape.scene.WinterLandscape

object LandscapeCatalog {
    // Prefix of the ids of the landscapes built into the app
    private const val LOCATION_PREFIX = "com.yowindow."

    /**
     * Throws when the prefix occurs nowhere in fullId. Otherwise it drops as many leading
     * characters as the prefix has, so the prefix followed by "town" yields "town".
     */
    @JvmStatic
    fun stripCompanyPrefix(fullId: String): String {
        if (fullId.indexOf(LOCATION_PREFIX) == -1) {
            throw RuntimeException("fullId must start with native landscape prefix")
        }
        return fullId.substring(LOCATION_PREFIX.length)
    }

    /**
     * The returned info keeps the full id, while only its local path uses the id with the prefix
     * removed. Building the Landscape is left to the stored builder, so nothing is constructed
     * here.
     */
    fun createInfo(landscapeRootPath: String, item: LandscapeItem): LandscapeInfo {
        val json = JsonUtils.parse(item.jsonText).jsonObject

        // The manifest is filled from the JSON, then pan-down is turned off, and only then is it
        // sealed, so the JSON cannot switch pan-down back on.
        val manifest = LandscapeManifest()
        manifest.readJson(json)
        manifest.isPanDownAllowed = false
        manifest.seal()
        // Reads the id from the same parsed JSON. A null result fails the cast and throws.
        var id: String = JsonUtils.findString(json, "id") as String
        val info = LandscapeInfo(id)
        info.setManifest(manifest)
        info.setLandscapeBuilder(item.builder)
        // Only the station and ocean entries get a seven-day trial counter and a drawable. These
        // changes are made through the info's manifest after it was sealed.
        if ("com.yowindow.station" == info.id) {
            info.trialDaysCounter = 7
            info.getManifest().drawableId = LandscapeDrawables.station
        }
        if ("com.yowindow.ocean" == info.id) {
            info.trialDaysCounter = 7
            info.getManifest().drawableId = LandscapeDrawables.ocean
        }
        // Removes the prefix only for the path. Ids without the prefix are used as they are.
        if (id.indexOf(LOCATION_PREFIX) != -1) {
            id = id.substring(LOCATION_PREFIX.length)
        }
        // With the root "landscape" that registerAll passes, the town entry gets "landscape/town".
        info.setLocalPath(landscapeRootPath + "/" + id)
        return info
    }

    /**
     * Registers entries in landscapeItems order. Each entry is parsed by createInfo before the
     * skip check runs, so a malformed JSON text throws even for an entry that would be skipped.
     */
    fun registerAll() {
        for (item in landscapeItems) {
            var info: LandscapeInfo = createInfo("landscape", item)
            // Village2 is registered only in debug builds. Every other entry is always registered.
            if (info.id == "com.yowindow.village2" && !Flags.isDebug) {
                continue
            }
            LandscapeInfoCollection.put(info)
        }
    }

    /**
     * The builder is a lambda, so a Landscape is created only when someone invokes it, not when
     * the catalog loads. jsonText is the raw manifest that createInfo parses.
     */
    class LandscapeItem(val builder: () -> Landscape, val jsonText: String)

    /**
     * Holds eleven entries. The array order sets the registration order. Most entries share the
     * same shape: width, height, horizonLevel and a portrait pivot with an undisclosed width.
     * Village2 and ocean also add a landscape-orientation block, and each carries one pan limit
     * (yMinPan or yMaxPan). Ocean alone has a water block with camera and color settings, and its
     * height is 200 with a horizon at 0. Sky gives only its size and credits, with no horizonLevel
     * or portrait block.
     */
    private val landscapeItems = arrayOf(
        LandscapeItem(
            { HorseLandscape() },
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
about:"(C) Sample Studio
Art: Jan Novak
Programming: Pat Miller"
}"""
        ),
        LandscapeItem(
            { WinterLandscape() },
            """{
    name:"Village2", 
    type:"plugin", 
    id:"com.yowindow.village2",
    width:"960", 
    height:"960", 
    horizonLevel:"602",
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
about:"(C) Sample Studio
Art: Jan Novak, Mia Jones
Programming: Pat Miller"
}"""
        ),
        LandscapeItem(
            { TownLandscape() },
            """{name: "Town", type: "plugin", id: "com.yowindow.town",
   width: "1200", height: "1200", horizonLevel: "852",
   hudConflictLevel : "731",
   about: "(C) Sample Studio
Art: Eva Brown, Jan Novak, Leo Green
Programming: Pat Miller",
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
        LandscapeItem(
            { AmericanTownLandscape() },
            """{name: "Americana", type: "plugin", id: "com.yowindow.americana",
   width: "1200", height: "1200", horizonLevel: "815",
   hudConflictLevel : "731",
   about: "(C) Sample Studio
Art: Art: Ida White, Max L. Gray
Programming: Pat Miller",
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
        LandscapeItem(
            { KievStationLandscape() },
            """{name: "Station", type: "plugin", id: "com.yowindow.station",
   width: "1200", height: "1200", horizonLevel: "860",
   hudConflictLevel : "740",
   about: "(C) Sample Studio
Art: Ida White, Max L. Gray
Programming: Pat Miller",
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
        LandscapeItem(
            { ValleyLandscape() },
            """{name: "Valley", type: "plugin", id: "com.yowindow.valley",
   width: "960", height: "960", horizonLevel: "750",
   about: "(C) Sample Studio
Art: Jan Novak, Ben Hill
Programming: Pat Miller",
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
        LandscapeItem(
            { SeasideLandscape() },
            """{name: "Seaside", type: "plugin", id: "com.yowindow.seaside",
    width: "960", height: "960", horizonLevel: "715",
    about: "(C) Sample Studio
Art: Ben Hill, Jan Novak
Programming: Pat Miller",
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
        LandscapeItem(
            { AirportLandscape() },
            """{name: "Airport", type: "plugin", id: "com.yowindow.airport",
   width: "960", height: "960", horizonLevel: "806",
   about: "(C) Sample Studio
Art: Eva Brown, Jan Novak
Programming: Pat Miller",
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
        LandscapeItem(
            { OrientalLandscape() },
            """{name: "Pagoda", type: "plugin", id: "com.yowindow.oriental",
   width: "960", height: "960", horizonLevel: "795",
   about: "(C) Sample Studio
Art: Eva Brown, Jan Novak
Programming: Pat Miller",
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
        LandscapeItem(
            { OceanLandscape() },
            """
{
    name:"Ocean", 
    type:"plugin", 
    id:"com.yowindow.ocean",
    width:"960", 
    height:"200", 
    horizonLevel:"0",
    yMaxPan:"150",
    about:"(C) Sample Studio",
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
    }
}"""
        ),
        LandscapeItem(
            {SkyLandscape()},
            """{name: "Sky", type: "plugin", id: "com.yowindow.sky",
   width: "1280", height: "1280",
   about: "(C) Sample Studio
Art: Jan Novak
Programming: Pat Miller"
}"""
        )
    )
}
