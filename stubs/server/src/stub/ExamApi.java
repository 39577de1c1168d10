// Stand-in of the school's web API: the summative exams (exam info, rooms and participants, committee decree, room map, room report).
package stub;

final class ExamApi {
    private ExamApi() {}

    static void register(Router r) {
    }
}
