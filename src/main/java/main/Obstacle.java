package main;

/**
 * Something a sprite record can collide with. Only the parameter type of
 * SpriteRecord.collidesWith; no member of it is used.
 */
class Obstacle {
}
