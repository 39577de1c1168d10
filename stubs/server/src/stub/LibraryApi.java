// Stand-in of the school's web API: the digital library (e-books) and the school archive.
package stub;

final class LibraryApi {
    private LibraryApi() {}

    static void register(Router r) {
    }
}
