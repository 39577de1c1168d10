// Stand-in of the school's web API: the student's and parent's screens (timetable, grades, attendance and point history, profile, password, announcements, rules, suggestions).
package stub;

final class StudentApi {
    private StudentApi() {}

    static void register(Router r) {
    }
}
