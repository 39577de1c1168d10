// Stand-in of the school's web API: the duty desk's daily exceptions, exit and early-leave permits, daily recap and guest book.
package stub;

final class PermitApi {
    private PermitApi() {}

    static void register(Router r) {
    }
}
