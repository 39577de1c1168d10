// Stand-in of the school's web API: the extracurricular clubs (coaches' sessions, members, attendance, history, principal's monitoring, student's clubs).
package stub;

final class ClubApi {
    private ClubApi() {}

    static void register(Router r) {
    }
}
