/*
 * Names the two update flows; it carries no Play integer code.
 */
package model

/**
 * The kind of in-app update flow: downloaded in the background, or full screen.
 */
public enum class UpdateType {
    FLEXIBLE,
    IMMEDIATE,
}
