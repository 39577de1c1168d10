// Stand-in of the school's web API: the duty desk's QR and face attendance and face enrollment.
package stub;

final class DutyDeskApi {
    private DutyDeskApi() {}

    static void register(Router r) {
    }
}
