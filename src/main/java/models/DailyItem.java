package models;

import io.realm.RealmObject;

/** The table of the "daily" realm. No screen reads or writes a field of it. */
public class DailyItem extends RealmObject {
}
