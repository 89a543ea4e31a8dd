/*
 * Orders sonar points by ascending distanceMeters, so the nearest point sorts first.
 */
package com.bridatro.takip

class MainActivityBuildSonarPointsComparator : Comparator<SonarPoint> {
    override fun compare(a: SonarPoint, b: SonarPoint): Int =
        compareValues(a.distanceMeters, b.distanceMeters)
}
