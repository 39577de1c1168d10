// Stand-in of the school's web API: the duty desk (QR and face attendance, face enrollment, daily exceptions, exit and early-leave permits, daily recap, guest book).
package stub;

final class DutyDeskApi {
    private DutyDeskApi() {}

    static void register(Router r) {
    }
}
