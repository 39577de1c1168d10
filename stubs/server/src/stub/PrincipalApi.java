// Stand-in of the school's web API: the principal's attendance, profile, reports, teacher and student directories, activity log, teacher leave and lesson-plan supervision.
package stub;

final class PrincipalApi {
    private PrincipalApi() {}

    static void register(Router r) {
    }
}
