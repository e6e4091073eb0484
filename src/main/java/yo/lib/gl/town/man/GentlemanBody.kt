/*
 * Dresses a gentleman figure in two phases: randomise() rolls an outfit from the current
 * temperature and the gentleman's role, and buildArmature() attaches coloured display layers to
 * the bones of the skeleton the parent class builds. The outfit is held in index and flag fields
 * that randomise fills and the add* builders only read, so calling buildArmature first draws the
 * fields' default values. Three roles (BEAR, MOROZ, CLAUS) skip the roll and are drawn from a
 * whole-body costume layer on bones instead of clothes. Several fields use -1 for "not chosen
 * yet", so a value already set survives a later roll. The pHat and pCoat arrays are shared weight
 * buffers, cleared with Arrays.fill before each use.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import java.util.Arrays
import lib.core.random.WeightedRandom
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.PointF
import rs.lib.mp.strings.MathUtil
import rs.lib.mp.strings.RandomUtil
import rs.lib.mp.color.ColorPicker

/**
 * Male body whose clothing rules depend on the gentleman's role; all randomise* helpers write into
 * the fields below and all add* helpers turn those fields into child display objects on bones.
 */
open class GentlemanBody(private val gentleman: Gentleman, armatureFactory: ArmatureFactory) :
    ManBody(gentleman, armatureFactory) {

    companion object {
        const val BEAR_SKIN = "bear"
        const val MOROZ_SKIN = "moroz"
        const val CLAUS_SKIN = "claus"
        private val SKINS = arrayOf(BEAR_SKIN, MOROZ_SKIN, CLAUS_SKIN)
        /**
         * Offset that re-centres a hat on the bear's head, in unscaled vector units; addBear
         * multiplies it by gentleman.vectorScale before adding it to the hat position.
         */
        private val BEAR_HAT_SHIFT = PointF(-5.25f, -3.5874999f)

        /**
         * Hair choices use indices 0 (HAIR) and 1 (BALD) and are weighted in the same pHat buffer
         * as hats, so only its first two slots matter for them.
         */
        private var HAIR_COUNT = 0
        private val HAIR = HAIR_COUNT++
        private val BALD = HAIR_COUNT++
        private var HAT_COUNT = 1
        /**
         * Hat indices start at 1 because 0 means no hat: CUP is 1 and SUMMER_HAT is 10, HAT_COUNT
         * ends at 11, and each index matches the same position in HAT_NAMES, which addHat relies
         * on.
         */
        private val CUP = HAT_COUNT++
        private val CAP = HAT_COUNT++
        private val HAT = HAT_COUNT++
        private val USHANKA = HAT_COUNT++
        private val BASEBALL_CAP = HAT_COUNT++
        private val CYLINDER = HAT_COUNT++
        private val PANAMA = HAT_COUNT++
        private val MILITARY_HAT = HAT_COUNT++
        private val PEAKED_HAT = HAT_COUNT++
        val SUMMER_HAT = HAT_COUNT++
        private val HAT_NAMES = arrayOf(
            "no",
            "cup",
            "cap",
            "hat",
            "ushanka",
            "baseballHat",
            "cylinder",
            "panama",
            "militaryHat",
            "peakedHat",
            "summerHat"
        )

        /**
         * Coat indices run TSHIRT 0, SHIRT_LONG 1, JACKET 2, COAT 3, WINTER_JACKET 4, so
         * COAT_COUNT ends at 5 and sizes pCoat.
         */
        private var COAT_COUNT = 0
        private val TSHIRT = COAT_COUNT++
        private val SHIRT_LONG = COAT_COUNT++
        private val JACKET = COAT_COUNT++
        private val COAT = COAT_COUNT++
        private val WINTER_JACKET = COAT_COUNT++
        var SLEEVE_LONG = 1
        /**
         * The sleeves field also uses 0 for bare arms and -1 for "not rolled yet".
         */
        var SLEEVE_SHORT = 2
        /**
         * Hand items start at 1 so that 0 can mean an empty hand: DIPLOMAT 1, PORTFEL 2, VIOLIN 3.
         */
        private var HAND_ITEM_COUNT = 1
        val DIPLOMAT = HAND_ITEM_COUNT++
        val PORTFEL = HAND_ITEM_COUNT++
        val VIOLIN = HAND_ITEM_COUNT++
        private var SHOE_COUNT = 0
        /**
         * BOOT 0, SHOE 1, SHOE2 2; SHOE_COUNT ends at 3 and sizes pShoe.
         */
        private val BOOT = SHOE_COUNT++
        private val SHOE = SHOE_COUNT++
        private val SHOE2 = SHOE_COUNT++

        const val SIT_FRONT_POSTURE_COUNT = 9
        /**
         * Of the nine front sitting postures, index 5 is the newspaper one; both values are handed
         * to the parent in init.
         */
        const val SIT_FRONT_POSTURE_NEWSPAPER_INDEX = 5
    }

    /**
     * Sized 11 from HAT_COUNT; randomiseHat, the role randomisers and randomiseHair all clear and
     * reuse it.
     */
    private val pHat = FloatArray(HAT_COUNT)
    private val pCoat = FloatArray(COAT_COUNT)
    private var haveBeard = false
    private var haveMoustache = false
    private var baldHair = false
    private var coatIndex = 0
    private var shirtCollar = false
    private var shirtChest = false
    private var bodyChest = false
    private var tie = false
    private var bowTie = false
    private var scarf = false
    private var buttons = false
    private var pants = false
    private var stripedTShirt = false
    private var scarfColor = 0xffffff
    private var bowTieColor = 0x555555
    private var stripeColor = 0xffffff
    /**
     * -1 until randomiseSleeves runs; then 0 bare, SLEEVE_LONG or SLEEVE_SHORT.
     */
    private var sleeves = -1
    /**
     * -1 until rolled, then 0 or 1; 1 makes addHand paint shoulder and forearm skin in
     * glovesColor.
     */
    private var gloves = -1
    private var glovesColor = 0xffffff
    private var myTemperature = 0f
    /**
     * Weights 0.8 for an empty hand (0) and 0.1, 0.02, 0.02 for the three items; randomiseAfter
     * draws from it only while handItem is -1.
     */
    var handItemRandomiser =
        WeightedRandom(arrayOf(Pair(0.8f, 0), Pair(0.1f, DIPLOMAT), Pair(0.02f, PORTFEL), Pair(0.02f, VIOLIN)))
    /**
     * -1 means unrolled; 0 means nothing carried.
     */
    var handItem = -1
    private val handItemColor = 0xffffff
    private var pantsColor = 0xffffff
    /**
     * -1 until randomiseSocks decides; only the value 1 draws a sock layer in addLeg.
     */
    private var socks = -1
    private var socksColor = 0xffffff
    private val pShoe = FloatArray(SHOE_COUNT)
    private var shoeIndex = BOOT
    private var pelvis = false
    private var hairIndex = HAIR

    /**
     * Hands the posture constants to the parent so the front sitting pose can pick among nine
     * variants with the newspaper at index 5.
     */
    init {
        sitFrontPostureCount = SIT_FRONT_POSTURE_COUNT
        sitFrontPostureNewspaperIndex = SIT_FRONT_POSTURE_NEWSPAPER_INDEX
    }

    /**
     * Builds the bear costume: the skin layer goes on bones, and only a hat is added on top,
     * scaled up and shifted to fit the bear's head.
     */
    private fun addBear(armature: Armature) {
        val pHats = ArrayList<Int>()
        pHats.add(USHANKA)
        if (myTemperature > 15) {
            pHats.add(CAP)
            pHats.add(SUMMER_HAT)
        }
        // Reset to 0 so randomiseHat below does not roll its temperature weights; there is a 25%
        // chance of a hat, always an ushanka below 16 degrees and one of ushanka, cap or summer
        // hat above 15.
        hatIndex = 0
        if (Math.random() < 0.25) {
            hatIndex = RandomUtil.pickItem(pHats.toTypedArray())
        }
        // hatIndex is no longer -1 here, so this call only picks the hat colour for the index
        // chosen above.
        randomiseHat()
        hideExtraBones(armature)
        addSkin(armature, BEAR_SKIN)

        val head = armature.findBone("Head")
        val hat = addHat(head)
        // addHat returns null for no hat, which leaves the bear bare-headed.
        if (hat != null) {
            var hatScale = 1.5f
            if (hatIndex == USHANKA) hatScale = 1.3f
            hat.setScaleX(hatScale)
            hat.setScaleY(hatScale)
            // center hat for bear
            hat.setX(hat.x + BEAR_HAT_SHIFT.x * gentleman.vectorScale)
            hat.setY(hat.y + BEAR_HAT_SHIFT.y * gentleman.vectorScale)
        }
    }

    /**
     * Adds the torso layers for coatIndex and the shirt flags; the order of the calls decides the
     * order of the children inside the Body container.
     */
    private fun addBody(armature: Armature) {
        val body = armature.findBone("Body")
        // The cast throws ClassCastException if the Body bone does not display a container, before
        // any layer is added.
        body.display as DisplayObjectContainer
        if (coatIndex == COAT) {
            body.addWithLight("coat", coatColor)
        }
        if (coatIndex == WINTER_JACKET) {
            body.addWithLight("winterJacket", coatColor)
        }
        if (coatIndex == JACKET) {
            body.addWithLight("jacket", coatColor)
        }

        // A long shirt reuses the tshirt layer as its base and adds the shirtLong layer over it.
        val isShirt = coatIndex == TSHIRT || coatIndex == SHIRT_LONG
        if (isShirt) {
            body.addWithLight("tshirt", coatColor)
        }
        if (isShirt && stripedTShirt) {
            body.addWithLight("tShirtStripes", stripeColor)
        }
        if (coatIndex == SHIRT_LONG) {
            body.addWithLight("shirtLong", coatColor)
        }
        if (shirtCollar) {
            body.addWithLight("shirtCollar", coatColor)
        }
        if (shirtChest) {
            body.addWithColor("shirtChest", shirtColor)
        }

        if (bodyChest) {
            body.addWithLight("bodyChest", skinTone)
        }
        if (tie) {
            body.addDobOrNull("tie")
        }
        if (bowTie) {
            body.addWithColor("bowTie", bowTieColor)
        }
        if (scarf) {
            addScarf(armature)
        }
        if (buttons) {
            body.addDobOrNull("buttons")
        }
        // SitFront is left out because buildArmature draws its pelvis through addPelvisFront
        // instead.
        var isPelvis = false
        if (armature.name != "SitFront") {
            isPelvis = coatIndex == TSHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET
        }
        if (isPelvis) {
            body.addWithLight("pelvis", pantsColor)
        }
    }

    /**
     * Claus costume: white skin and light hair are forced, extra hand and umbrella bones are
     * hidden, and beard and moustache are always drawn.
     */
    private fun addClaus(armature: Armature) {
        skinTone = 0xffffff
        hairColor = 0xeeeeee
        hideExtraBones(armature)
        addSkin(armature, CLAUS_SKIN)
        val head = armature.findBone("Head")
        addFace(head)
        head.addWithColor("beard", hairColor)
        head.addWithColor("moustache", hairColor)
    }

    /**
     * Face layers shared by ordinary men and both festive costumes; glasses and the mask come from
     * the parent's randomiseGlasses and randomiseMedMask results.
     */
    private fun addFace(head: Bone) {
        head.addWithLight("skin", skinTone)
        head.addWithColor("brow", hairColor)
        if (glasses == GLASSES) {
            head.addDobOrNull("glasses")
        } else if (glasses == SUN_GLASSES) {
            head.addDobOrNull("sunglasses")
        }
        if (medMask) {
            head.addDobOrNull("medMask")
        }
    }

    /**
     * Hair is drawn only for HAIR; baldHair can be true only after a BALD roll, so the two layers
     * never appear together.
     */
    private fun addHair(head: Bone) {
        if (hairIndex == HAIR) {
            head.addWithColor("hair", hairColor)
        }
        if (baldHair) {
            head.addWithColor("baldHair", hairColor)
        }
        if (haveBeard) {
            head.addWithColor("beard", hairColor)
        }
        if (haveMoustache) {
            head.addWithColor("moustache", hairColor)
        }
    }

    /**
     * Dresses one arm, which the armature gives either as a single Hand bone or as separate
     * Shoulder and Forearm bones; a hand bone can also hold the carried item.
     */
    private fun addHand(armature: Armature, side: String) {
        var hand = armature.findBoneOrNull("Hand$side")
        var shoulder: Bone? = null
        var forearm: Bone? = null
        if (hand != null) {
            // When the primary hand is in a held pose, its side's normal hand is hidden and drawn
            // through another bone (HandDown in addHands) instead.
            if (primaryHandBehavior != HAND_MOTION && primaryHandSide == side) {
                hand.isVisible = false
                return
            }
            if (handItem == DIPLOMAT) {
                hand.addWithLight("diplomat", handItemColor)
            }
            if (handItem == PORTFEL) {
                hand.addWithLight("portfel", handItemColor)
            }
            if (handItem == VIOLIN) {
                hand.addWithLight("violin", handItemColor)
            }
        } else {
            // Without a Hand bone the Shoulder bone stands in; when it exists, a matching Forearm
            // bone must also exist, since findBone is used.
            shoulder = armature.findBoneOrNull("Shoulder$side")
            hand = shoulder
            if (shoulder != null) {
                forearm = armature.findBone("Forearm$side")
            }
        }
        if (hand == null) {
            return
        }
        // Only the shoulder and forearm path below uses skinColor, so gloves tint those bones,
        // while the single-bone hand paths always use skinTone.
        skinColor = skinTone
        if (gloves == 1) {
            skinColor = glovesColor
        }
        if (shoulder != null) {
            if (sleeves == SLEEVE_LONG) {
                shoulder.addWithLight("sleeve", coatColor)
            }
            if (sleeves == SLEEVE_SHORT) {
                shoulder.addWithLight("shortSleeve", coatColor)
            }
            // Skin shows on the shoulder for bare arms (0) or short sleeves; with long sleeves
            // only the sleeve is drawn there.
            if (sleeves == 0 || sleeves == SLEEVE_SHORT) {
                shoulder.addWithLight("skin", skinColor)
            }
            if (sleeves == SLEEVE_LONG) {
                if (forearm != null) {
                    forearm.addWithLight("sleeve", coatColor)
                }
            }
            if (forearm != null) {
                forearm.addWithLight("skin", skinColor)
            }
        } else {
            // A hand display that has a "shoulder" child is split into shoulder and forearm
            // sub-containers so that each gets its own sleeve and skin layers.
            if (hand.getFbChildByName("shoulder") != null) {
                val shoulderDob: DisplayObjectContainer =
                    hand.addShallowDob("shoulder") as DisplayObjectContainer
                val forearmDob: DisplayObjectContainer =
                    hand.addShallowDob("forearm") as DisplayObjectContainer
                if (sleeves == SLEEVE_LONG) {
                    hand.addWithLight(shoulderDob, "sleeve", coatColor)
                } else if (sleeves == SLEEVE_SHORT) {
                    hand.addWithLight(shoulderDob, "shortSleeve", coatColor)
                }
                hand.addWithLight(shoulderDob, "skin", skinTone)
                if (sleeves == SLEEVE_LONG) {
                    hand.addWithLight(forearmDob, "sleeve", coatColor)
                }
                hand.addWithLight(forearmDob, "skin", skinTone)
            } else {
                if (sleeves == SLEEVE_LONG) {
                    hand.addWithLight("sleeve", coatColor)
                } else if (sleeves == SLEEVE_SHORT) {
                    hand.addWithLight("shortSleeve", coatColor)
                }
                hand.addWithLight("skin", skinTone)
            }
        }
    }

    /**
     * HandDown is shown only for the HAND_DOWN behaviour; the Left, Right and Umbrella sides are
     * always passed to addHand, which returns quietly when their bones are missing.
     */
    private fun addHands(armature: Armature) {
        val handDown = armature.findBoneOrNull("HandDown")
        if (handDown != null) {
            handDown.isVisible = primaryHandBehavior == HAND_DOWN
            if (handDown.isVisible) {
                addHand(armature, "Down")
            }
        }
        addHand(armature, "Left")
        addHand(armature, "Right")
        addHand(armature, "Umbrella")
    }

    /**
     * adds hat to the given bone
     * @param head
     */
    private fun addHat(head: Bone): DisplayObject? {
        // Scans indices 1 to 10 for hatIndex and returns the added display object; index 0 (no
        // hat) and -1 match nothing.
        for (i in 1 until HAT_NAMES.size) {
            val hatName: String = HAT_NAMES[i]
            if (hatIndex == i) {
                // The summer hat keeps its own colours; every other hat is tinted with hatColor.
                return if (i == SUMMER_HAT) {
                    head.addDobOrNull(hatName)
                } else {
                    head.addWithColor(hatName, hatColor)
                }
            }
        }
        // шлем
        if (hasHelmet) {
            // Reached only when no hat matched, so a helmet never appears together with a hat.
            addHelmet(head)
        }
        return null
    }

    private fun addHead(armature: Armature) {
        val head = armature.findBone("Head")
        addFace(head)
        addHair(head)
        addHat(head)
    }

    /**
     * Dresses one leg; armatures with a separate Thigh bone get pants there, others get a tinted
     * "thigh" child plus a "leg" sub-container that then receives the lower layers.
     */
    private fun addLeg(armature: Armature, side: String) {
        val leg = armature.findBone("Leg$side")
        val thigh = armature.findBoneOrNull("Thigh$side")
        var legDob: DisplayObjectContainer? = null
        // The thigh always gets pantsColor, even when pants is false.
        if (thigh != null) {
            thigh.addWithLight(null, "pants", pantsColor)
        } else {
            leg.addDob("thigh").setColorLight(pantsColor)
            legDob = leg.addShallowDob("leg") as DisplayObjectContainer
        }
        if (pants) {
            leg.addWithLight(legDob, "pants", pantsColor)
        }
        // Shoes always show leg skin; with boots the skin shows only when there are no pants.
        if (shoeIndex == SHOE || shoeIndex == SHOE2) {
            leg.addWithLight(legDob, "skin", skinTone)
        } else {
            if (!pants) leg.addWithLight(legDob, "skin", skinTone)
        }
        // socks stays -1 with boots, so only shoes can get a sock layer.
        if (socks == 1) {
            leg.addWithColor(legDob, "sock", socksColor)
        }
        if (shoeIndex == SHOE) {
            leg.addWithColor(legDob, "shoe", shoeColor)
        }
        if (shoeIndex == SHOE2) {
            leg.addWithColor(legDob, "shoe2", shoeColor)
        }
    }

    private fun addLegs(armature: Armature) {
        addLeg(armature, "Left")
        addLeg(armature, "Right")
    }


    /**
     * Moroz costume: like Claus but with extra bones left visible; its umbrella gets the moroz
     * skin in doCreateUmbrellaContent.
     */
    private fun addMoroz(armature: Armature) {
        skinTone = 0xffffff
        hairColor = 0xeeeeee
        addSkin(armature, MOROZ_SKIN)
        val head = armature.findBone("Head")
        addFace(head)
        head.addWithColor("beard", hairColor)
        head.addWithColor("moustache", hairColor)
    }

    /**
     * The front pelvis bone is visible only for a T-shirt and is then tinted with pantsColor; for
     * other coats it is hidden.
     */
    private fun addPelvisFront(armature: Armature) {
        val pelvis = armature.findBone("PelvisFront")
        val dob = pelvis.display as DisplayObject
        val visible = coatIndex == TSHIRT
        pelvis.isVisible = visible
        if (visible) {
            dob.setColorLight(pantsColor)
        }
    }

    /**
     * Front, Back and SitFront armatures hang the scarf on the Head bone; any other armature uses
     * Body.
     */
    private fun addScarf(armature: Armature) {
        var boneName = "Body" // default name
        if (armature.name == "Front" || armature.name == "Back" || armature.name == "SitFront") boneName =
            "Head"
        val boneWithScarf = armature.findBone(boneName)
        boneWithScarf.addWithLight("scarf", scarfColor)
    }

    /**
     * Adds a child named after the costume to each bone of the armature in turn.
     */
    private fun addSkin(armature: Armature, typeOfSkin: String?) {
        val bones = armature.bones
        val n = bones.size
        for (b in 0 until n) {
            val bone = bones[b]
            bone.addDobOrNull(typeOfSkin)
        }
    }

    /**
     * Returns false for cap, cup, baseball cap, panama, military and peaked hat, and true for no
     * hat, hat, ushanka, cylinder and summer hat.
     */
    private fun canWearHatWithTie(): Boolean {
        val i: Int = hatIndex
        return (i != CAP && i != CUP && i != BASEBALL_CAP && i != PANAMA && i != MILITARY_HAT
                && i != PEAKED_HAT)
    }

    /**
     * Returns a weight for one coat type from myTemperature; types not listed get 0.
     */
    private fun getCoatP(coatType: Int): Float {
        var p = 0f
        val t: Float = myTemperature
        // COAT and WINTER_JACKET share this weight, falling from 1 at 5 degrees to 0 at 16.
        val coatP: Float = MathUtil.map(t, 5f, 16f, 1f, 0f)
        if (coatType == COAT) {
            p = coatP
        }
        if (coatType == WINTER_JACKET) {
            p = coatP
        }
        if (coatType == TSHIRT) {
            // At 20 degrees the T-shirt weight is about 0.29 and the long shirt weight is 0.5.
            p = MathUtil.map(t, 18f, 25f, 0f, 1f)
        }
        if (coatType == SHIRT_LONG) {
            p = MathUtil.map(t, 15f, 25f, 1f, 0f)
        }
        if (coatType == JACKET) {
            p = MathUtil.map(t, 8f, 15f, 0f, 1f)
        }
        return p
    }

    /**
     * Chance of going hatless, rising with temperature and scaled by 0.8, for example 0.5 × 0.8 =
     * 0.4 at 15 degrees.
     */
    private fun getNoHatP(): Float {
        val t: Float = myTemperature
        val noHatP: Float = MathUtil.map(t, 0f, 30f, 0f, 1f)
        return noHatP * 0.8f
    }

    /**
     * Used only by the bear and Claus costumes; each of the three bones must exist, since findBone
     * is used.
     */
    private fun hideExtraBones(armature: Armature) {
        armature.findBone("HandDown").isVisible = false
        armature.findBone("HandUmbrella").isVisible = false
        armature.findBone("Umbrella").isVisible = false
    }

    /**
     * Fills in the fields that depend on the role randomiser's coat, shoe and hand choices, so it
     * has to run after it.
     */
    private fun randomiseAfter() {
        randomiseGlasses()
        randomiseMedMask()
        if (handItem == -1) {
            handItem = handItemRandomiser.next()
        }
        // An empty hand gives the free HAND_MOTION behaviour; carrying any item switches to
        // HAND_DOWN.
        if (primaryHandBehavior == -1) {
            primaryHandBehavior = HAND_MOTION
            if (handItem != 0) {
                primaryHandBehavior = HAND_DOWN
            }
        }
        if (coatIndex == COAT) buttons = Math.random() < 0.5
        // Sleeves are rolled before gloves because randomiseGloves gives no gloves to bare arms
        // (sleeves 0).
        if (sleeves == -1) {
            randomiseSleeves()
        }
        if (gloves == -1) {
            randomiseGloves()
        }

        // A collar brings the chest skin layer, and a tie or bow tie brings the shirt-chest layer
        // they sit on.
        if (shirtCollar) bodyChest = true
        if (tie || bowTie) shirtChest = true

        pelvis = coatIndex == TSHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET
        if (socks == -1) {
            randomiseSocks()
        }
    }

    /**
     * Default outfit for roles without their own rules, weighted by temperature.
     */
    private fun randomiseAnyone() {
        randomiseHat()
        var pCoat = pCoat
        Arrays.fill(pCoat, 0f)
        // pCoat[COAT] stays 0 after the fill, so this path never picks COAT; only the capitalist
        // and soldier rolls can.
        pCoat[WINTER_JACKET] = getCoatP(WINTER_JACKET)
        pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG)
        pCoat[JACKET] = getCoatP(JACKET)
        // The T-shirt weight is multiplied by four: at 20 degrees it is about 1.14 against 0.5 for
        // the long shirt.
        pCoat[TSHIRT] = getCoatP(TSHIRT) * 4
        coatIndex = RandomUtil.pickWeightedIndex(pCoat)

        // T-shirts take colours from the child coat palette; other coats use the man's coat
        // palette.
        var palette = ManColor.COAT
        if (coatIndex == TSHIRT) palette = ChildColor.COAT
        coatColor = ColorPicker.pick(palette)
        if (coatIndex == COAT) {
            tie = true
        } else if (coatIndex == JACKET) {
            // With a tie-friendly hat, a jacket gets a tie half the time, otherwise a bow tie with
            // 90% chance; with another hat, both stay as they were.
            if (canWearHatWithTie()) {
                tie = 0.5 < Math.random()
                if (!tie) {
                    bowTie = 0.1 < Math.random()
                    bowTieColor = ColorPicker.pick(ManColor.BOW_TIE)
                }
            }
            // A jacket with neither tie nor bow tie shows a shirt collar instead.
            if (!tie && !bowTie) {
                shirtCollar = true
            }
        } else if (coatIndex == TSHIRT) {
            shirtCollar = Math.random() < 0.5
            stripedTShirt = Math.random() < 0.1
            stripeColor = ColorPicker.pick(ChildColor.COAT)
        } else if (coatIndex == SHIRT_LONG) {
            shirtCollar = Math.random() < 0.5
        }
        // Scarf chance is half the weight, so at 4 degrees the weight is 0.5 and the chance 25%.
        val p: Float = MathUtil.map(myTemperature, 0f, 8f, 1f, 0f)
        scarf = Math.random() < p * 0.5

        scarfColor = if (Math.random() < 0.5) ColorPicker.pick(ManColor.SCARF) else hatColor

        // брюки
        pants = true
        // Only T-shirt wearers may go without pants; every other coat forces them.
        if (coatIndex == TSHIRT) {
            pants = randomisePants()
        }
        // Without pants the colour comes from the child coat palette instead of the pants palette.
        pantsColor = if (pants) ColorPicker.pick(ManColor.PANTS) else ColorPicker.pick(ChildColor.COAT)
        val pShoe = pShoe
        // The pShoe weight for SHOE2 is never written here and stays at its
        // zero-initialised value. At 5 degrees or below, shoes keep a small 0.01 weight.
        pShoe[BOOT] = MathUtil.map(myTemperature, 5f, 15f, 1f, 0f)
        pShoe[SHOE] = MathUtil.map(myTemperature, 5f, 15f, 0.01f, 1f)
        // At 10 degrees boots weigh 0.5 and shoes 0.505, so the two are nearly even.
        shoeIndex = RandomUtil.pickWeightedIndex(pShoe)
        var shoePalette = ManColor.BUSINESS_SHOES
        // Above 10 degrees shoe colours come from the sneaker palette.
        if (myTemperature > 10) shoePalette = ManColor.SNEAKERS
        shoeColor = ColorPicker.pick(shoePalette)
    }

    /**
     * Skin comes first because randomiseHair tests skinTone when choosing hair colour.
     */
    private fun randomiseBefore() {
        randomiseSkin()
        randomiseHair()
        randomiseUmbrella()
    }

    /**
     * Biker: dark clothes and SHOE2; slot 0 (no hat) grows with warmth, so at 15 degrees no hat
     * weighs 0.5 against 1 for the cup and 0.5 for the military hat.
     */
    private fun randomiseBiker() {
        var pHats = pHat
        Arrays.fill(pHats, 0f)
        pHats[0] = MathUtil.map(myTemperature, 5f, 25f, 0f, 1f)
        pHats[CUP] = 1f
        pHats[MILITARY_HAT] = 0.5f
        hatIndex = RandomUtil.pickWeightedIndex(pHats)
        // A hat colour that is already set is kept; only -1 gets the dark default.
        if (hatColor == -1) hatColor = 0x303030
        var pCoats = pCoat
        Arrays.fill(pCoats, 0f)
        pCoats[SHIRT_LONG] = getCoatP(SHIRT_LONG)
        pCoats[TSHIRT] = getCoatP(TSHIRT)
        coatIndex = RandomUtil.pickWeightedIndex(pCoats)
        coatColor = 0x303030
        pants = randomisePants()
        pantsColor = 0x303030
        shoeIndex = SHOE2
        shoeColor = ColorPicker.pick(ManColor.BUSINESS_SHOES)
    }

    /**
     * Fixed costume: striped T-shirt with collar, no pants and sneakers; the hat is the summer hat
     * 90% of the time and none otherwise.
     */
    private fun randomiseBubba() {
        var p: Float

        // шапка такая же, только с вероятностью 10% может отсутствовать
        p = if (Math.random() < 0.1) {
            0f
        } else {
            SUMMER_HAT.toFloat()
        }
        // p holds either 0 or SUMMER_HAT as a float, so the cast gives 0 or 10.
        hatIndex = p.toInt()
        coatIndex = TSHIRT
        coatColor = ColorPicker.pick(ManColor.BUBBA_TSHIRT)
        shirtCollar = true
        stripedTShirt = true // при любой температуре
        stripeColor = ColorPicker.pick(ManColor.BUBBA_STRIPES)
        pants = false
        pantsColor = 0xeeeeee
        shoeIndex = SHOE
        shoeColor = ColorPicker.pick(ManColor.SNEAKERS)
    }

    /**
     * Capitalist: at 5 degrees the hat and cylinder weigh 1 each and the cap about 0.67, so a cap
     * becomes likely only in warm weather.
     */
    private fun randomiseCapitalist() {
        var pHats = pHat
        Arrays.fill(pHats, 0f)
        pHats[HAT] = MathUtil.map(myTemperature, 5f, 25f, 1f, 0f)
        pHats[CYLINDER] = MathUtil.map(myTemperature, 5f, 25f, 1f, 0f)
        pHats[CAP] = MathUtil.map(myTemperature, -5f, 10f, 0f, 1f)
        hatIndex = RandomUtil.pickWeightedIndex(pHats)
        if (hatColor == -1) {
            hatColor = ColorPicker.pick(ManColor.BUSINESS_HAT)
        }
        var pCoats = pCoat
        Arrays.fill(pCoats, 0f)
        pCoats[COAT] = getCoatP(COAT)
        // COAT is the only weighted slot here.
        coatIndex = RandomUtil.pickWeightedIndex(pCoats)
        coatColor = ColorPicker.pick(ManColor.COAT)
        if (coatIndex == TSHIRT) {
            shirtCollar = Math.random() < 0.5
            if (!shirtCollar) {
                tie = 0.5 < Math.random()
            }
        }
        // Half of the capitalists get a tie; the other half get a bow tie with 90% chance, and
        // shirtChest follows either.
        if (Math.random() < 0.5) {
            tie = true
        } else {
            bowTie = 0.1 < Math.random()
        }
        shirtChest = tie || bowTie
        pants = true
        pantsColor = ColorPicker.pick(ManColor.PANTS)
        shoeIndex = SHOE
        shoeColor = ColorPicker.pick(ManColor.BUSINESS_SHOES)
    }

    /**
     * Gloves need sleeves; the chance falls from 1 at -5 degrees to 0 at 15, so it is 50% at 5
     * degrees.
     */
    private fun randomiseGloves() {
        gloves = 0
        if (sleeves != 0) {
            val p: Float
            val t: Float = myTemperature
            p = MathUtil.map(t, -5f, 15f, 1f, 0f)
            gloves = if (Math.random() < p) 1 else 0
        }
        if (gloves != 0) {
            // Gloves match the hat or the coat colour, each half the time.
            glovesColor = if (Math.random() < 0.5) hatColor else coatColor
        }
    }

    /**
     * Picks hair colour, hair or baldness, and facial hair; when skinTone equals 0x555555 the hair
     * colour is forced to 0.
     */
    private fun randomiseHair() {
        val palette = ManColor.HAIR
        hairColor = RandomUtil.pickItem(palette)
        if (skinTone == 0x555555) hairColor = 0
        var pHats = pHat
        Arrays.fill(pHats, 0f)
        // Uses the hat buffer with HAIR slot 0 at weight 0.9 and BALD slot 1 at weight 0.1.
        pHats[HAIR] = 0.9f
        pHats[BALD] = 0.1f
        hairIndex = RandomUtil.pickWeightedIndex(pHats)
        // Half of the bald men get the baldHair layer drawn by addHair.
        if (hairIndex == BALD) baldHair = Math.random() < 0.5
        haveBeard = Math.random() < 0.1
        haveMoustache = Math.random() < 0.1
        hairColor = ColorPicker.pick(palette)
        if (skinTone == 0x555555) hairColor = 0
    }

    /**
     * Rolls a hat only while hatIndex is -1; a value already set is kept, and in every case a
     * colour palette is chosen for it.
     */
    private fun randomiseHat() {
        var hatIndex = hatIndex
        if (hatIndex == -1) {
            val pHats = pHat
            Arrays.fill(pHats, 0f)
            // Temperature weights are filled only for role 0; other roles roll on the freshly
            // cleared buffer.
            if (gentleman.role == 0) {
                pHats[MILITARY_HAT] = 0.5f
                pHats[HAT] = MathUtil.map(myTemperature, 5f, 16f, 1f, 0f)
                pHats[CAP] = MathUtil.map(myTemperature, -5f, 10f, 0f, 1f)
                pHats[BASEBALL_CAP] = MathUtil.map(myTemperature, 10f, 25f, 0f, 1f)
                pHats[PANAMA] = MathUtil.map(myTemperature, 10f, 25f, 0f, 1f)
                pHats[PEAKED_HAT] = MathUtil.map(myTemperature, 10f, 25f, 0f, 1f)
                pHats[SUMMER_HAT] = MathUtil.map(myTemperature, 20f, 25f, 0f, 1f)
                pHats[CUP] = MathUtil.map(myTemperature, 5f, 16f, 1f, 0f)
                pHats[USHANKA] = MathUtil.map(myTemperature, -5f, 0f, 1f, 0f)
            }
            hatIndex = RandomUtil.pickWeightedIndex(pHats)
            // The no-hat chance can override the weighted pick, for example 40% at 15 degrees.
            if (Math.random() < getNoHatP()) hatIndex = 0
            this.hatIndex = hatIndex
        }
        // Formal hats take business colours; a military hat does too, except 20% of the time when
        // it takes military colours; fur hats and cups share one palette; the rest use baseball
        // cap colours.
        var palette = ManColor.BASEBALL_CAP
        if (hatIndex == CYLINDER || hatIndex == HAT || hatIndex == CAP) {
            palette = ManColor.BUSINESS_HAT
        } else if (hatIndex == MILITARY_HAT) {
            palette = ManColor.BUSINESS_HAT
            if (Math.random() < 0.2) palette = ManColor.MILITARY
        } else if (hatIndex == USHANKA || hatIndex == CUP) {
            palette = ManColor.USHANKA
        }
        hatColor = ColorPicker.pick(palette)
    }

    /**
     * Returns true with a chance falling from 1 at 10 degrees to 0 at 30, so 50% at 20 degrees.
     */
    private fun randomisePants(): Boolean {
        val p: Float
        val t: Float = myTemperature
        p = MathUtil.map(t, 10f, 30f, 1f, 0f)
        return Math.random() < p
    }

    /**
     * Only T-shirts get short sleeves (80%) or bare arms (20%); every other coat gets long
     * sleeves.
     */
    private fun randomiseSleeves() {
        sleeves = SLEEVE_LONG
        if (coatIndex == TSHIRT) {
            sleeves = if (Math.random() < 0.2) 0 else SLEEVE_SHORT
        }
    }

    /**
     * && binds tighter than ||, so socks are rolled for SHOE, or for SHOE2 without pants; boots
     * leave socks at -1.
     */
    private fun randomiseSocks() {
        if (shoeIndex == SHOE || shoeIndex == SHOE2 && !pants) {
            socks = if (Math.random() < 0.3) 1 else 0
            val palette = ManColor.SOCKS
            socksColor = ColorPicker.pick(palette)
        }
    }

    /**
     * Soldier: one military colour is shared by hat, coat and pants, and the hat is left off 10%
     * of the time.
     */
    private fun randomiseSoldier() {
        val color: Int = ColorPicker.pick(ManColor.MILITARY)
        hatIndex = if (Math.random() < 0.1) 0 else MILITARY_HAT
        if (hatColor != -1) {
            hatColor = color
        }

        val pCoats = pCoat
        Arrays.fill(pCoats, 0f)
        pCoats[COAT] = getCoatP(COAT)
        pCoats[SHIRT_LONG] = getCoatP(SHIRT_LONG)
        // COAT, long shirt and a fourfold T-shirt weight compete, as in randomiseAnyone except
        // with COAT instead of jacket and winter jacket.
        pCoats[TSHIRT] = getCoatP(TSHIRT) * 4
        coatIndex = RandomUtil.pickWeightedIndex(pCoats)
        coatColor = color
        if (coatIndex == TSHIRT) {
            shirtCollar = Math.random() < 0.5
            if (!shirtCollar) {
                tie = 0.5 < Math.random()
            }
        }
        pants = true
        pantsColor = color
        shoeIndex = SHOE
        shoeColor = ColorPicker.pick(ManColor.BUSINESS_SHOES)
    }

    /**
     * Summer costume: one colour for jacket, pants and shoes, and four hats with equal weight
     * unless the no-hat chance wins.
     */
    private fun randomiseSummerCostume() {
        val militaryColor: Int = ColorPicker.pick(ManColor.SUMMER_COSTUME)
        val pHats = pHat
        Arrays.fill(pHats, 0f)
        pHats[HAT] = 1f
        pHats[PANAMA] = 1f
        pHats[CAP] = 1f
        pHats[SUMMER_HAT] = 1f
        val hatType: Int = RandomUtil.pickWeightedIndex(pHats)
        hatIndex = if (Math.random() < getNoHatP()) 0 else hatType
        if (hatColor != -1) hatColor = militaryColor
        coatIndex = JACKET
        coatColor = militaryColor
        // A bow tie appears 20% of the time; otherwise a shirt collar is shown.
        bowTie = 0.8 < Math.random()
        bowTieColor = ColorPicker.pick(ManColor.BOW_TIE)
        if (!bowTie) {
            shirtCollar = true
        }
        pants = true
        pantsColor = militaryColor
        shoeIndex = SHOE
        shoeColor = militaryColor
    }

    /**
     * Train engineer: always the military hat, with dark clothes like the biker.
     */
    private fun randomiseTrainEngineer() {
        hatIndex = MILITARY_HAT
        if (hatColor == -1) hatColor = 0x303030
        var pCoats = pCoat
        Arrays.fill(pCoats, 0f)
        pCoats[SHIRT_LONG] = getCoatP(SHIRT_LONG)
        pCoats[TSHIRT] = getCoatP(TSHIRT)
        coatIndex = RandomUtil.pickWeightedIndex(pCoats)
        coatColor = 0x303030
        pants = randomisePants()
        pantsColor = 0x303030
        shoeIndex = SHOE2
        shoeColor = 0x303030
    }

    /**
     * Picks only the umbrella colour.
     */
    private fun randomiseUmbrella() {
        val palette = ManColor.UMBRELLA
        umbrellaBackground = ColorPicker.pick(palette)
    }

    /**
     * Removes any child named after one of the three costumes from every bone container, so
     * ordinary men show only their clothing layers.
     */
    private fun removeSkins(armature: Armature) {
        val bones = armature.bones
        val n = bones.size
        for (b in 0 until n) {
            val bone = bones[b]
            val dbo = bone.display
            if (dbo is DisplayObjectContainer) {
                for (skin in SKINS) {
                    val dob = dbo.getChildByNameOrNull(skin)
                    if (dob != null) {
                        val parent: DisplayObjectContainer? = dob.parent
                        if (parent != null) {
                            parent.removeChild(dob)
                        }
                    }
                }
            }
        }
    }

    /**
     * The three costume roles get their skin layers and return early; all other roles are stripped
     * of costume layers and dressed from the rolled fields.
     */
    override fun buildArmature(name: String): Armature {
        val result: Armature = super.buildArmature(name)
        val role = gentleman.role
        if (role == Gentleman.BEAR) {
            addBear(result)
            return result
        }
        if (role == Gentleman.MOROZ) {
            addMoroz(result)
            return result
        }
        if (role == Gentleman.CLAUS) {
            addClaus(result)
            return result
        }

        // обычный человек, не миша, не новогодний дед...
        removeSkins(result)

        // лицо
        addHead(result)
        // The body goes on before the hands and legs, matching the order of the add calls.
        addBody(result)
        // Only SitFront has a PelvisFront bone to tint.
        if (result.name == "SitFront") {
            addPelvisFront(result)
        }
        addHands(result)
        addLegs(result)
        return result
    }

    /**
     * Moroz's umbrella content is replaced by the moroz skin layer; every other role falls through
     * to the parent.
     */
    override fun doCreateUmbrellaContent(bone: Bone, container: DisplayObjectContainer?) {
        var handled = false
        if (gentleman.role == Gentleman.MOROZ) {
            handled = true
            bone.addDob(container, MOROZ_SKIN)
        }
        if (!handled) {
            super.doCreateUmbrellaContent(bone, container)
        }
    }

    /**
     * The HAND_DOWN behaviour uses its own bone; otherwise the name is built from the primary
     * side, for example "HandLeft".
     */
    override fun getPrimaryHandName(armature: Armature): String {
        if (primaryHandBehavior == HAND_DOWN) return "HandDown"
        return "Hand" + getPrimaryHandSide(armature)
    }

    /**
     * Profile and Front armatures hold the umbrella in the primary hand; the other views use the
     * opposite hand.
     */
    override fun getUmbrellaSideHandName(armature: Armature): String {
        var handName: String
        if (armature.name == "Profile" || armature.name == "Front") {
            handName = getPrimaryHandName(armature)
        } else {
            handName = "Hand"
            // The side is read from myArmature rather than the armature argument; a Left primary
            // side gives "HandRight".
            handName += if (getPrimaryHandSide(this.myArmature) == "Left") "Right" else "Left"
        }
        return handName
    }

    /**
     * Reads the temperature first because every weight below depends on it, then runs the before,
     * role and after steps in that fixed order.
     */
    override fun randomise() {
        myTemperature = gentleman.weather.temperature.value
        val role = gentleman.role
        // Costume roles keep no rolled outfit, since buildArmature draws them from fixed skin
        // layers.
        if (role == Gentleman.BEAR || role == Gentleman.MOROZ || role == Gentleman.CLAUS) {
            return
        }
        randomiseBefore()
        if (role == Gentleman.CAPITALIST) {
            randomiseCapitalist()
        } else if (role == Gentleman.SOLDIER) {
            randomiseSoldier()
        } else if (role == Gentleman.BUBBA) {
            randomiseBubba()
        } else if (role == Gentleman.SUMMER_COSTUME) {
            randomiseSummerCostume()
        } else if (role == Gentleman.BIKER) {
            randomiseBiker()
        } else if (role == Gentleman.TRAIN_ENGINEER) {
            randomiseTrainEngineer()
        } else {
            randomiseAnyone()
        }
        randomiseAfter()
    }
}
