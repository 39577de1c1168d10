// Stand-in of the school's web API: the teacher's schedule, teaching journal, grades, lesson plans (RPM), profile settings and the teacher's own attendance.
package stub;

final class TeacherApi {
    private TeacherApi() {}

    static void register(Router r) {
    }
}
