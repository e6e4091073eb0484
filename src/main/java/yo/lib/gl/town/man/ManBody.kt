/*
 * Builds and dresses a man's DragonBones skeleton: it picks among the profile, front, back and
 * sitting armatures, mirrors some of them, and keeps randomised looks such as skin tone, glasses,
 * medical mask and sit posture in fields. Those fields are read when parts are added, so randomise
 * and select calls come before building. Each armature change, and each entry into a sit posture,
 * runs reflectUmbrellaState. That swaps the bare umbrella-side hand for an umbrella-holding hand
 * and adds umbrella content only when none is there yet.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import dragonBones.ArmatureFactory
import dragonBones.Bone
import rs.lib.mp.color.ColorTransformUtil
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.strings.RandomUtil
import yo.lib.gl.town.creature.ArmatureBody

open class ManBody(@JvmField protected val man: Man, armatureFactory: ArmatureFactory): ArmatureBody(man, armatureFactory) {
    companion object {
        const val BIKE_ARMATURE = "Bike"
        const val SIT_ARMATURE = "Sit"
        /**
         * Counter that hands out hand behavior ids in declaration order: HAND_MOTION gets 0,
         * HAND_DOWN gets 1, and it ends at 2; it is protected and mutable, so subclasses can keep
         * numbering from there.
         */
        @JvmField
        protected var HAND_BEHAVIOR_COUNT = 0

        @JvmField
        val HAND_MOTION = HAND_BEHAVIOR_COUNT++

        @JvmField
        val HAND_DOWN = HAND_BEHAVIOR_COUNT++

        @JvmField
        val ARMATURE_NAMES =
            arrayOf("Profile", "Front", "Back")

        /**
         * Same counter pattern: GLASSES is 0 and SUN_GLASSES is 1, which are the values the
         * glasses field takes.
         */
        var GLASSES_COUNT = 0
        val GLASSES = GLASSES_COUNT++
        val SUN_GLASSES = GLASSES_COUNT++
    }


    @JvmField
    var backpack = false
    @JvmField
    protected var hasHelmet = false
    @JvmField
    var helmetGlass = false
    @JvmField
    var helmetVisor = false
    private var invisibleMan = false
    @JvmField
    protected var medMask = false
    @JvmField
    var newspaper = false

    protected lateinit var primaryHandSide: String

    @JvmField
    var sitFrontPostureCount = 0

    var v =
        ColorTransformUtil.create()


    @JvmField
    var skinTone = -1
    @JvmField
    var skinColor = 0xffffff
    @JvmField
    var hairColor = 0xffffff
    @JvmField
    var hatIndex = -1

    /**
     * -1 = default
     */
    @JvmField
    var hatColor = -1

    @JvmField
    var coatColor = 0xffffff

    @JvmField
    var shirtColor = 0xffffff
    @JvmField
    var shoeColor = 0xffffff

    @JvmField
    var umbrellaBackground = 0xffffff
    @JvmField
    var umbrellaForeground = 0xffffff
    @JvmField
    var umbrellaStyle = "plain"

    @JvmField
    var primaryHandBehavior = -1

    @JvmField
    var sitFrontPostureIndex = -1

    @JvmField
    var sitFrontPostureNewspaperIndex = -1

    /**
     * default = -1, otherwise GLASSES or SUN_GLASSES
     */
    @JvmField
    protected var glasses = -1


    /**
     * Switches to the SitFront armature and stops its animation on the frame named by the index's
     * digits, so posture 3 means frame "3"; the umbrella is re-applied because the armature
     * changed.
     */
    private fun enterSitPosture(i: Int) {
        selectArmature("SitFront")
        val a = currentArmature.animation
        a.gotoAndStop("" + i)
        reflectUmbrellaState()
    }


    private fun randomiseSkinToneColor(): Int {
        // Throws when location info is missing; the result is dark with probability
        // info.countryCoefficient, otherwise white.
        val info = man.landscapeView.context.momentModel.location.info ?: throw IllegalStateException("Required value was null.")
        return if (Math.random() < info.countryCoefficient) 0x555555 else 0xffffff
    }


    /**
     * Only the "plain" style is handled: any other style hides the plain child and leaves it
     * untinted; the child must exist, or the cast fails.
     */
    private fun updateUmbrellaBody(umbrellaContainer: DisplayObjectContainer) {
        val type = umbrellaStyle
        val g = type == "plain"
        val plain = umbrellaContainer.getChildByNameOrNull("plain") as DisplayObject
        plain.isVisible = g
        if (g) {
            val ct = plain.requestColorTransform()
            ColorTransformUtil.setColor(ct, umbrellaBackground)
            plain.applyColorTransform()
        }
    }


    /**
     * Adds a helmet container to the head bone and tints its "color" part with hatColor; visor and
     * glass are added only when their flags were set before this call.
     */
    protected fun addHelmet(head: Bone) {
        val helmet = head.addShallowDob("helmet") as DisplayObjectContainer
        head.addWithLight(helmet, "color", hatColor)
        if (helmetVisor) {
            head.addDob(helmet, "visor")
        }
        if (helmetGlass) {
            head.addDob(helmet, "glass")
        }
    }

    /**
     * Stores the primary hand side for every armature built; all armatures except Front, Back and
     * SitFront are mirrored by negating scaleX, so Profile faces the other way.
     */
    override fun buildArmature(name: String): Armature {
        val armature = armatureFactory.buildArmature(name)
        primaryHandSide = getPrimaryHandSide(armature)
        if (name != "Front" && name != "Back" && name != "SitFront") {
            val d = armature.display
            d.scaleX = d.scaleX * -1f
        }
        return armature
    }

    /**
     * Throws when no armature is selected; otherwise the umbrella hand is brought in line with the
     * new armature.
     */
    override fun doAfterArmatureChange() {
        if (myArmature == null) throw RuntimeException("Armature is null")
        reflectUmbrellaState()
    }


    /**
     * override and call super first
     */
    protected open fun doCreateUmbrellaContent(bone: Bone, d: DisplayObjectContainer?) {
        val body = bone.addDob(d, "body") as DisplayObjectContainer
        bone.addDob(d, "handle")
        updateUmbrellaBody(body)
    }

    protected open fun getPrimaryHandName(armature: Armature): String {
        return "Hand" + getPrimaryHandSide(armature)
    }

    /**
     * Front armatures use the right hand as primary; every other armature, Back and SitFront
     * included, uses the left.
     */
    protected fun getPrimaryHandSide(armature: Armature): String {
        return if (armature.name == "Front") "Right" else "Left"
    }

    /**
     * Profile holds the umbrella in the primary hand (HandLeft); the other armatures use the
     * opposite of the current armature's primary side, so Front gives HandLeft and Back gives
     * HandRight.
     */
    protected open fun getUmbrellaSideHandName(armature: Armature): String {
        var result: String
        if (armature.name.equals("Profile")) {
            result = getPrimaryHandName(armature)
        } else {
            result = "Hand" + if ((getPrimaryHandSide(myArmature) == "Left")) "Right" else "Left"
        }
        return result
    }

    fun hasHelmet(): Boolean {
        return hasHelmet
    }


    open fun randomise() {
        // About one man in 200 is made invisible; the skin tone is drawn only if none is set yet.
        invisibleMan = (Math.random() < 0.005)
        randomiseSkin()
    }

    protected fun randomiseGlasses() {
        if (Math.random() < 0.2) {
            glasses = GLASSES
            return
        }

        // The sun-glasses chance depends on the clouds: 0.3 when clear, 0.2 when fair, 0.1 when
        // partly cloudy, and 0.05 otherwise; it is tried only after the 0.2 chance of plain
        // glasses fails.
        val current = man.weather.sky
        val f = if (current.clouds.value == "clear") 0.3f else 0.05f
        val f2 = if (current.clouds.value == "fair") 0.2f else f
        val f3 = if (current.clouds.value == "partlyCloudy") 0.1f else f2
        if (Math.random() < f3) glasses = SUN_GLASSES
    }

    protected fun randomiseMedMask() {
        val context = man.landscapeView.context
        // context.scale serves as the mask probability, and it only applies when isDayEnabled2 is
        // true.
        medMask = context.isDayEnabled2 && Math.random() < context.scale
    }

    fun randomiseSitPosture(withNewspaper: Boolean = false) {
        // Newspaper mode needs both the request and a newspaper posture; for example,
        // withNewspaper with newspaper index 3 gives posture 3, while with both indices at -1 a
        // random posture below or at sitFrontPostureCount is used.
        newspaper = withNewspaper && sitFrontPostureNewspaperIndex != -1
        var sitPostureIndex = if (newspaper) {
            sitFrontPostureNewspaperIndex
        } else {
            sitFrontPostureIndex
        }
        if (sitPostureIndex == -1) sitPostureIndex =
            RandomUtil.randomInt(0, sitFrontPostureCount)
        enterSitPosture(sitPostureIndex)

        val newspaperBone = myArmature.findBoneOrNull("Newspaper")
        if (newspaperBone != null) {
            newspaperBone.visible = newspaper
        }
    }

    protected fun randomiseSkin() {
        if (skinTone != -1) {
            return
        }
        skinTone = randomiseSkinToneColor()
    }

    fun reflectUmbrellaState() {
        val armature = myArmature ?: return
        val sitFrontMode = armature.name == "SitFront"
        // W2 means an umbrella is actually shown: it is selected and the man can hold it.
        val W1 = man.isUmbrellaSelected()
        val W2 = W1 && man.canHoldUmbrella
        val umbrellaHandName = getUmbrellaSideHandName(armature)
        var handBone = armature.findBoneOrNull(umbrellaHandName)
        if (handBone != null) {
            handBone.visible = !W2
        } else if (sitFrontMode) {
            // sitFront: hide the right arm instead
            armature.findBone("ForearmRight").visible = !W2
            armature.findBone("ShoulderRight").visible = !W2
        }

        // handle umbrella
        handBone = armature.findBoneOrNull("HandUmbrella")
        // Armatures without a HandUmbrella bone have no umbrella to show, so the work stops after
        // the hand swap.
        if (handBone == null) return
        handBone.visible = W2
        val umbrellaBone = armature.findBoneOrNull("Umbrella")
        if (umbrellaBone != null) {
            umbrellaBone.visible = W2
            // When an Umbrella bone exists, it hosts the content instead of the hand.
            handBone = umbrellaBone
        }

        var umbrellaContainer: DisplayObjectContainer? = null
        if (handBone.getFbChildByName("umbrella") != null) {
            umbrellaContainer =
                (handBone.display as DisplayObjectContainer).getChildByNameOrNull("umbrella") as DisplayObjectContainer?
            if (umbrellaContainer == null) umbrellaContainer =
                handBone.addShallowDob("umbrella") as DisplayObjectContainer
        }

        // Both checks keep repeated calls, which run on every armature change and sit posture,
        // from adding a second umbrella body.
        if (umbrellaContainer?.getChildByNameOrNull("body") != null) {
            return
        }

        // There should be no umbrella inside
        val ucontainer = handBone.display as DisplayObjectContainer
        if (ucontainer.getChildByNameOrNull("body") != null) {
            return
        }
        doCreateUmbrellaContent(handBone, umbrellaContainer)
    }

    fun selectHelmet() {
        hatIndex = 0
        hasHelmet = true
    }
}
