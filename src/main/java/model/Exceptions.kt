package model

/**
 * Thrown when an update type other than [UpdateType.FLEXIBLE] or [UpdateType.IMMEDIATE] is asked for.
 */
public class UnknownUpdateTypeException : Exception("Unknown update type")

/**
 * Thrown when Play cancels the task behind a request.
 */
public class UpdateCanceledException : Exception("The update task was canceled")

/**
 * Thrown when an update is already in progress.
 */
public class UpdateInProgressException : Exception("An update is already in progress")

/**
 * Thrown when an update is available but the requested update type is not allowed.
 */
public class UpdateNotAllowedException : Exception("The update type is not allowed")

/**
 * Thrown when no update is available.
 */
public class UpdateNotAvailableException : Exception("No update is available")
