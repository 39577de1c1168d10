// Stand-in of the school's web API: the home screens (student, teacher, principal and parent dashboards, role sync, app version, unread-suggestion badges).
package stub;

final class DashboardApi {
    private DashboardApi() {}

    static void register(Router r) {
    }
}
