/*
 * Holds LoginViewModel's class name as the lazy key of the KeyModule entry, with a field that
 * keeps the class referenced.
 */
package com.velnotix.wms.ui.login;

public final class LoginViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.velnotix.wms.ui.login.LoginViewModel";

  static LoginViewModel keepFieldType;
}
