-- The online alarm log: one row per alarm change (DBConnection creates it when it connects).
CREATE TABLE IF NOT EXISTS online_alarm_log (
    event_time        BIGINT NOT NULL,
    severity          INTEGER NOT NULL,
    alarm_id          INTEGER NOT NULL,
    state             INTEGER NOT NULL,
    notification_type INTEGER NOT NULL,
    probable_cause    INTEGER NOT NULL,
    specific_problem  INTEGER NOT NULL,
    additional_text   TEXT
)
