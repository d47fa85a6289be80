/*
 * Contract for groups that report a display name through getName2.
 */
package com.torberel.client.group;

public interface NamedGroup {
  public String getName2();
}
