// Stand-in of the school's web API: violation and good-deed points, counselling follow-ups, homeroom and counselling recaps, the suggestions manager.
package stub;

final class PointsApi {
    private PointsApi() {}

    static void register(Router r) {
    }
}
