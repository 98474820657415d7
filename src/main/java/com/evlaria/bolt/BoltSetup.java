/*
 * Static store for the user id and application context used across the library; the setters and
 * the context getter assert non-null, so getApplicationContext fails until setApplicationContext
 * has run.
 */
package com.evlaria.bolt;

import android.content.Context;

import junit.framework.Assert;

public class BoltSetup {
   private static String userID = null;
   private static Context applicationContext = null;

   public static String getUserID() {
      return userID;
   }

   public static void setUserID(String id) {
      Assert.assertNotNull("User id must be not null.", id);
      userID = id;
   }

   public static Context getApplicationContext() {
      Assert.assertNotNull("Application Context must be not null.", applicationContext);
      return applicationContext;
   }

   public static void setApplicationContext(Context context) {
      // Keeps the application context rather than the one passed in, so an Activity given here is
      // not held.
      Assert.assertNotNull("Application context must be not null.", context.getApplicationContext());
      applicationContext = context.getApplicationContext();
   }
}
