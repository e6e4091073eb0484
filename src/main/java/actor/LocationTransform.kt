package actor

/**
 * Maps an actor's world location onto the screen in place of its projector; while one is set,
 * the actor's world coordinates are not written directly.
 */
interface LocationTransform
