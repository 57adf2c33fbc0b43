/*
 * Lists the permission kinds the app asks for, each with a string value. The entries list over all
 * constants is built when the class initializes.
 */
package app.permission;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Types of permissions that app uses
 */
public enum PermissionType {
  STORAGE("storage"),
  LOCATION("location");

  private final static EnumEntries<PermissionType> lookup = EnumEntriesKt.enumEntries(values());

  private final String value;

  PermissionType(String value) {
    this.value = value;
  }
}
