/*
 * Builds and randomises how a woman figure looks in a DragonBones armature. randomise first rolls
 * hair, hat, clothing, gloves, bag, shoes and umbrella colours from the current weather
 * temperature. buildArmature then reads those fields and attaches matching display objects to the
 * head, body, hand and leg bones. Most choices are indices into companion counters, and index 0
 * usually means nothing is worn.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import lib.android.util.PathUtils
import lib.core.random.WeightedRandom
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.strings.MathUtil
import rs.lib.mp.strings.RandomUtil
import rs.lib.mp.color.HslColor
import rs.lib.mp.color.HslUtil

open class WomanBody(private val woman: Woman, armatureFactory: ArmatureFactory) : ManBody(woman, armatureFactory) {
    private var hairIndex: Int = SHORT
    /**
     * Weights for RandomUtil.weightedIndex, one slot per hair style and indexed by the companion
     * hair constants.
     */
    private val pHair = FloatArray(HAIR_COUNT)
    private val pShoe = FloatArray(SHOE_COUNT)
    private var shoeIndex: Int = SHOE
    private val pNeckGarments = FloatArray(NECK_GARMENT_COUNT)
    private var coat: Boolean = false
    private var blouse: Boolean = false
    private var sleeves: Boolean = false
    private var gloves: Boolean = false
    private var jacket: Boolean = false
    private var collar: Boolean = false
    private var scarf: Boolean = false
    private var jacketColor: Int = 0xffffff
    private var blouseColor: Int = 0xffffff
    private var strap: Boolean = false
    private var strapColor: Int = 0xffffff
    private var skirt: Int = 0
    private val pSkirt = FloatArray(SKIRT_COUNT)
    private var skirtColor: Int = 0x303030
    private var glovesColor: Int = 0xffffff
    private val tempHsl = HslColor()

    private var bag = 0
    /**
     * Starts as 80% no bag, 10% HAND_BAG and 10% BIG_BAG. It is public, so the odds can be
     * replaced from outside.
     */
    var bagRandomiser: WeightedRandom<Int>
    private var bagColor: Int = 0xffffff

    init {
        bagRandomiser = WeightedRandom(arrayOf(Pair(.8f, 0), Pair(.1f, HAND_BAG), Pair(.1f, BIG_BAG)))
        sitFrontPostureCount = SIT_FRONT_POSTURE_COUNT
    }

    /**
     * Layers are added in call order onto the CoatBody bone, so a later garment such as the coat
     * is added after the jacket. Buttons appear whenever a coat or jacket is worn.
     */
    private fun addBody(a: Armature) {
        val body = (a.findBone("CoatBody"))
        if (collar) body.addWithLight("collar", coatColor)
        if (scarf) body.addWithLight("scarf", coatColor)
        if (jacket) body.addWithLight("jacket", jacketColor)
        if (coat) body.addWithLight("coat", coatColor)
        if (blouse) body.addWithLight("blouse", blouseColor)
        if (skirt == SKIRT) body.addWithLight("skirt", skirtColor)
        if (skirt == MINI_SKIRT) body.addWithLight("miniSkirt", skirtColor)
        if (strap) body.addWithLight("strap", strapColor)
        if (coat || jacket) body.addDobOrNull("buttons")
    }

    private fun addFace(head: Bone) {
        head.addWithLight("face", skinTone)
        head.addWithLight("skin", skinTone)
        head.addWithColor("brow", hairColor)
        when (glasses) {
            GLASSES -> head.addDobOrNull("glasses")
            SUN_GLASSES -> head.addDobOrNull("sunglasses")
        }
        if (medMask) head.addDobOrNull("medMask")
    }

    private fun addHair(head: Bone) {
        val hairId = HAIR_INDEX_TO_ID[hairIndex] ?: return
        head.addDob(hairId).setColor(hairColor)
    }

    /**
     * Handles three bone layouts. The first is a Hand<side> bone. The second has no hand bone, so
     * Shoulder<side> and Forearm<side> bones are dressed separately. The third is a hand bone
     * whose display has a "shoulder" child and gets shallow shoulder and forearm containers. Skin
     * is drawn on the forearm unless both sleeves and gloves are on.
     */
    private fun addHand(a: Armature, side: String) {
        var handColor = coatColor
        if (jacket) handColor = jacketColor
        var hand: Bone? = a.findBoneOrNull("Hand" + side)
        var shoulder: Bone? = null
        var forearm: Bone? = null
        if (hand != null) {
            // The primary side is hidden for any behaviour except HAND_MOTION, and the right side
            // is hidden while pushing a baby carriage. Those poses come from the HandDown or
            // HandBabyCarriage bones set visible in addHands.
            if (primaryHandBehavior != ManBody.HAND_MOTION && PathUtils.isEqual(primaryHandSide, side)
                    || primaryHandBehavior == HAND_BABY_CARRIAGE && PathUtils.isEqual(side, "Right")) {
                hand.setVisible(false)
                return
            }

            if (bag == HAND_BAG) hand.addWithLight("handBag", bagColor)
            if (bag == BIG_BAG) hand.addWithLight("bigBag", bagColor)

        } else {
            shoulder = a.findBoneOrNull("Shoulder" + side)
            if (shoulder != null) {
                hand = shoulder
                forearm = a.findBoneOrNull("Forearm" + side)
            }
        }
        if (hand == null) return
        if (shoulder != null) {
            if (sleeves) shoulder.addWithLight("sleeve", handColor)
            else shoulder.addWithLight("skin", skinTone)
            // A Shoulder bone without a matching Forearm bone is treated as a broken armature.
            if (forearm == null) throw IllegalStateException("Required value was null.")
            if (sleeves) forearm.addWithLight("sleeve", handColor)
            if (gloves) forearm.addWithLight("glove", glovesColor)
            if (!gloves || !sleeves) forearm.addWithLight("skin", skinTone)
        } else {
            val dob = hand.getFbChildByName("shoulder")
            if (dob != null) {
                val shoulderParent = hand.addShallowDob("shoulder") as DisplayObjectContainer
                val forearmParent = hand.addShallowDob("forearm") as DisplayObjectContainer
                if (sleeves) hand.addWithLight(shoulderParent, "sleeve", handColor)
                else hand.addWithLight(shoulderParent, "skin", skinTone)

                if (sleeves) hand.addWithLight(forearmParent, "sleeve", handColor)
                if (gloves) hand.addWithLight(forearmParent, "glove", glovesColor)
                if (!sleeves || !gloves) hand.addWithLight(forearmParent, "skin", skinTone)
            } else {
                if (sleeves) hand.addWithLight("sleeve", handColor)
                if (gloves) hand.addWithLight("glove", glovesColor)
                if (!gloves || !sleeves) hand.addWithLight("skin", skinTone)
            }
        }
    }

    /**
     * The HandDown and HandBabyCarriage bones, when present, are shown only for their matching
     * behaviour. Left, Right and Umbrella are always tried, and addHand returns quietly when a
     * side has neither hand nor shoulder bone.
     */
    private fun addHands(a: Armature) {
        if (a.findBoneOrNull("HandDown")?.also {
                    it.setVisible(primaryHandBehavior == ManBody.HAND_DOWN)
                    if (it.isVisible) addHand(a, "Down")
                } != null) {
        }

        if (a.findBoneOrNull("HandBabyCarriage")?.also {
                    it.setVisible(primaryHandBehavior == HAND_BABY_CARRIAGE)
                    if (it.isVisible) addHand(a, "BabyCarriage")
                } != null) {
        }

        addHand(a, "Left")
        addHand(a, "Right")
        addHand(a, "Umbrella")
    }

    private fun addHat(head: Bone) {
        if (hatIndex == HAT) {
            head.addDob("hat").setColor(hatColor)
            val hatBack = head.addDobOrNull("hatBack")
            if (hatBack != null) (hatBack).setColor(hatColor)
        } else if (hatIndex == CAP) {
            head.addDob("cap").setColor(hatColor)
        } else if (hatIndex == BERET) {
            head.addDob("beret").setColor(hatColor)
        }
    }

    private fun addHead(a: Armature) {
        val head = a.findBone("Head")
        addFace(head)
        addHair(head)
        addHat(head)
        if (hasHelmet) addHelmet(head)
    }

    private fun addLeg(a: Armature, side: String) {
        val leg = a.findBone("Leg" + side)
        leg.addWithLight("skin", skinTone)
        if (shoeIndex == BOOT) leg.addWithLight("boot", shoeColor)
        if (shoeIndex == SHOE) leg.addWithLight("shoe", shoeColor)
    }

    private fun addLegs(a: Armature) {
        addThigh(a, "Left")
        addThigh(a, "Right")
        addLeg(a, "Left")
        addLeg(a, "Right")
    }

    private fun addThigh(a: Armature, side: String) {
        val thigh = a.findBone("Thigh" + side)
        thigh.addWithLight("skin", skinTone)
    }

    /**
     * h is the temperature. Below 15 the bare-head chance runs from 0 at -2 to 0.2 at 10, so at 5
     * it is 7/12 × 0.2 ≈ 0.117. From 15 to 25 it rises from 0.2 to 0.8.
     */
    private fun randomiseHat(): Unit {
        val h = woman.weather.temperature.value
        var hatChance = 0f // Chance to be bold-headed.
        if (h < 15) hatChance = MathUtil.map(h, -2f, 10f, 0f, 0.2f)
        else hatChance = MathUtil.map(h, 15f, 25f, 0.2f, 0.8f)
        if (Math.random() < hatChance) {
            hatIndex = 0
            // Bold headed.
        } else {
            // HAT_COUNT is 4, so random × 3 truncated plus 1 gives 1, 2 or 3, which are HAT, CAP
            // or BERET.
            hatIndex = (Math.random() * (HAT_COUNT - 1)).toInt() + 1
        }

        // -1 marks an unset hat colour. Any colour already assigned is kept.
        if (hatColor == -1) {
            hatColor = RandomUtil.pick(WomanColor.DRESS)
        }
    }

    /**
     * Decorates the armature from the current field values, so randomise must have run for the
     * figure to vary.
     */
    override fun buildArmature(name: String): Armature {
        val a = super.buildArmature(name)
        addHead(a)
        addBody(a)
        addHands(a)
        addLegs(a)
        return a
    }

    override fun getPrimaryHandName(a: Armature): String {
        if (primaryHandBehavior == ManBody.HAND_DOWN) return "HandDown"
        if (primaryHandBehavior == HAND_BABY_CARRIAGE) return "HandBabyCarriage"
        val hand = getPrimaryHandSide(a)
        return "Hand" + hand
    }

    /**
     * The order matters because later colours copy earlier ones. Gloves take the hat, coat or
     * jacket colour, shoes take gloves, hat or coat, and the bag takes hat or shoe.
     */
    override fun randomise() {
        super.randomise()

        val h = woman.weather.temperature.value

        randomiseHat()

        hairColor = RandomUtil.pick(ManColor.HAIR)

        // Only this exact skin tone forces hairColor to 0.
        if (skinTone == 0x555555) hairColor = 0

        // SHORT is index 0, so the next line overwrites this entry and all five styles end up with
        // equal weight 0.5.
        pHair[0] = 0f
        pHair[LONG] = 0.5f
        pHair[SHORT] = 0.5f
        pHair[HAIR1] = 0.5f
        pHair[HAIR2] = 0.5f
        pHair[HAIR3] = 0.5f
        hairIndex = RandomUtil.weightedIndex(pHair)

        randomiseGlasses()
        randomiseMedMask()

        // At 10 degrees the map gives 0.5, so half of women wear a coat. From 20 degrees the extra
        // 0.3 is added to whatever the map returns.
        coat = Math.random() < MathUtil.map(h, 0f, 20f, 1f, 0f) + (if (h < 20) 0f else 0.3f)
        coatColor = RandomUtil.pick(WomanColor.DRESS)
        // Without a coat, a jacket is forced below 20 degrees. Otherwise it has a 50% chance.
        jacket = Math.random() < 0.5 || !coat && h < 20
        jacketColor = RandomUtil.pick(WomanColor.DRESS)
        // A strap appears only over a coat without a jacket. Its colour is the coat's colour with
        // saturation cut by 15%, for example 0.6 becomes 0.51.
        strap = coat && !jacket && Math.random() < 0.5
        if (strap) {
            HslUtil.rgbToHsl(coatColor, tempHsl)
            tempHsl.setSaturation(tempHsl.getSaturation() * 0.85f)
            strapColor = HslUtil.hslToRgb(tempHsl)
        }
        // blouse is only ever set to true here and never reset.
        if (!coat && !jacket) {
            blouse = true
            blouseColor = RandomUtil.pick(WomanColor.DRESS)
        }
        skirt = 0
        // Skirts are chosen only without a coat, at 80% full and 20% mini.
        if (!coat) {
            pSkirt[0] = 0f
            pSkirt[SKIRT] = 0.8f
            pSkirt[MINI_SKIRT] = 0.2f
            skirt = RandomUtil.weightedIndex(pSkirt)
            skirtColor = RandomUtil.pick(WomanColor.SKIRT)
        }

        // At 20 degrees the sleeve chance is 0.6, and only a coat or jacket can have sleeves.
        sleeves = (coat || jacket) && Math.random() < MathUtil.map(h, 15f, 25f, 1f, 0.2f)
        // Slot 0 is "no neck garment". At 5 degrees with sleeves the weights are collar 0.5, scarf
        // 0.25 and none 0.75, giving a collar 1/3 of the time. A collar needs sleeves.
        pNeckGarments[COLLAR] = MathUtil.map(h, 0f, 10f, 1f, 0f)
        if (!sleeves) pNeckGarments[COLLAR] = 0f

        pNeckGarments[SCARF] = MathUtil.map(h, -10f, 10f, 1f, 0f)
        pNeckGarments[0] = MathUtil.map(h, -10f, 10f, 0f, 1f)
        val neckGarmentIndex = RandomUtil.weightedIndex(pNeckGarments)
        collar = neckGarmentIndex == COLLAR
        scarf = neckGarmentIndex == SCARF

        // At 5 degrees gloves appear with chance 0.6. Their colour splits 20% dark, 30% hat, 20%
        // coat and 30% jacket.
        gloves = Math.random() < MathUtil.map(h, -5f, 15f, 1f, .2f)
        if (gloves) {
            val c = Math.random().toFloat()
            if (c < 0.2) glovesColor = 0x222222
            else if (c < 0.5) glovesColor = hatColor
            else if (c < 0.7) glovesColor = coatColor
            else glovesColor = jacketColor
        }

        bag = bagRandomiser.next()

        // -1 means the behaviour is not yet chosen, and any preset value is kept. A big bag always
        // lowers the primary hand, and a hand bag does so 20% of the time.
        if (primaryHandBehavior == -1) {
            primaryHandBehavior = ManBody.HAND_MOTION
            if (bag == BIG_BAG || (bag != 0 && Math.random() < 0.2)) primaryHandBehavior = ManBody.HAND_DOWN
        }

        // At 10 degrees the shoe weight is 0.505 and the boot weight is 0.7, so shoes are picked
        // about 42% of the time.
        pShoe[SHOE] = MathUtil.map(h, 5f, 15f, 0.01f, 1f)
        pShoe[BOOT] = MathUtil.map(h, 5f, 20f, 1f, 0.1f)
        shoeIndex = RandomUtil.weightedIndex(pShoe)
        if (shoeIndex == BOOT) {
            shoeColor = RandomUtil.pick(WomanColor.BOOT)
        } else {
            val c = Math.random().toFloat()
            if (c < 0.1) shoeColor = 0
            else if (c < 0.4) shoeColor = hatColor
            else if (c < 0.7) shoeColor = glovesColor
            else shoeColor = coatColor
            // Non-boot shoes are lifted to saturation of at least 0.4 and lightness of at least
            // 0.5. With no gloves, glovesColor holds its previous value.
            val hsl = HslUtil.rgbToHsl(shoeColor, tempHsl)
            hsl.setSaturation(Math.max(0.4f, hsl.getSaturation()))
            hsl.setLightness(Math.max(0.5f, hsl.getLightness()))
            shoeColor = HslUtil.hslToRgb(hsl)
        }


        // bagColor is updated only when a bag was rolled.
        if (bag != 0) bagColor = if (Math.random() < 0.5) hatColor else shoeColor

        umbrellaBackground = RandomUtil.pick(WomanColor.UMBRELLA)

        // The foreground is the background colour with saturation capped at 0.9 and lightness
        // raised to at least 0.25.
        val hsl = HslUtil.rgbToHsl(umbrellaBackground, tempHsl)
        hsl.setSaturation(Math.min(0.9f, hsl.getSaturation()))
        hsl.setLightness(Math.max(0.25f, hsl.getLightness()))
        umbrellaForeground = HslUtil.hslToRgb(hsl)

        umbrellaStyle = "plain"
    }

    companion object {
        const val SIT_FRONT_POSTURE_COUNT = 9

        const val HAND_BABY_CARRIAGE = 2

        //
        // Hair.
        //

        private var HAIR_COUNT = 0
        /**
         * Each counter is read and then incremented in declaration order. Hair runs from SHORT=0
         * to HAIR3=4, and HAIR_COUNT ends at 5 to size pHair.
         */
        private val SHORT = HAIR_COUNT++
        private val LONG = HAIR_COUNT++
        private val HAIR1 = HAIR_COUNT++
        private val HAIR2 = HAIR_COUNT++
        private val HAIR3 = HAIR_COUNT++

        private val HAIR_INDEX_TO_ID: Map<Int, String> = object : HashMap<Int, String>() {

            init {
                put(SHORT, "hairShort")
                put(LONG, "hairLong")
                put(HAIR1, "hair1")
                put(HAIR2, "hair2")
                put(HAIR3, "hair3")
            }
        }

        //
        // Hat.
        //
        private var HAT_COUNT = 1
        /**
         * Counting starts at 1 so that hatIndex 0 means no hat. HAT=1, CAP=2, BERET=3 and
         * HAT_COUNT=4.
         */
        private val HAT = HAT_COUNT++
        private val CAP = HAT_COUNT++
        private val BERET = HAT_COUNT++

        //
        // Shoes.
        //
        private var SHOE_COUNT = 0
        /**
         * BOOT=0 and SHOE=1, so pShoe has two slots and no "none" option.
         */
        private val BOOT = SHOE_COUNT++
        private val SHOE = SHOE_COUNT++

        //
        // Neck garment.
        //
        private var NECK_GARMENT_COUNT = 1
        /**
         * COLLAR=1 and SCARF=2, and slot 0 of pNeckGarments is the "no garment" weight.
         */
        private val COLLAR = NECK_GARMENT_COUNT++
        private val SCARF = NECK_GARMENT_COUNT++

        //
        // Skirt
        //
        private var SKIRT_COUNT = 1
        /**
         * SKIRT=1 and MINI_SKIRT=2. Skirt 0 means no skirt, which is forced whenever a coat is
         * worn.
         */
        private val SKIRT = SKIRT_COUNT++
        private val MINI_SKIRT = SKIRT_COUNT++

        // Bag
        private var BAG_COUNT = 1
        /**
         * HAND_BAG=1 and BIG_BAG=2. Bag 0, used as the 80% default in bagRandomiser, means no bag.
         */
        val HAND_BAG = BAG_COUNT++
        val BIG_BAG = BAG_COUNT++
    }
}
