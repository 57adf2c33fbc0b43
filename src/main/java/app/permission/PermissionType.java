package app.permission;

import enums.EnumLookup;
import enums.EnumLookups;

/**
 * Types of permissions that app uses
 */
public enum PermissionType {
  STORAGE("storage"),
  LOCATION("location");

  private final static EnumLookup lookup = EnumLookups.create(values());

  private final String value;

  PermissionType(String value) {
    this.value = value;
  }
}
