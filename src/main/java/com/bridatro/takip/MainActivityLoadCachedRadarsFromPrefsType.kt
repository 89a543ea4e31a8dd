/*
 * Captures the generic List<RadarItem> type so that Gson can deserialize cached radars.
 */
package com.bridatro.takip

import com.google.gson.reflect.TypeToken

class MainActivityLoadCachedRadarsFromPrefsType : TypeToken<List<RadarItem>>()
