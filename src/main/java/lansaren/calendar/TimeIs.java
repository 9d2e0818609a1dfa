package lansaren.calendar;

/**
 * Chooses how the calendar's session search matches times at day and session boundaries.
 */
public enum TimeIs {

    /// Time point is inside trading session.
    INSIDE_TRADING_SESSION,

    /// Time point is inside or at session start.
    SESSION_START,

    /// Time point is inside or at session end.
    SESSION_END,

    /// Time point is anywhere inside trading day, including between sessions.
    ANYWHERE
}
