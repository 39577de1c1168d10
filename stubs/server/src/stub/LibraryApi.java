// Stand-in of the school's web API: the digital library (books, covers, PDFs, counters) and the school archive.
package stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class LibraryApi {
    private LibraryApi() {}

    static final String COVERS = "uploads/ebooks/cover/", PDFS = "uploads/ebooks/pdf/", ARSIP = "uploads/arsip/";

    static void register(Router r) {
        r.post("/api/guru/api_library.php", "get_guru_books", req -> books(true));
        r.post("/api/guru/api_library.php", "delete_book", LibraryApi::deleteBook);
        r.post("/api/guru/api_library.php", "update_book_data", LibraryApi::updateBook);
        r.post("/api/guru/api_library.php", "upload_book", LibraryApi::uploadBook);
        r.post("/api/kepsek/api_library_kepsek.php", "get_all_books_stats", req -> books(true));
        r.post("/api/kepsek/api_library_kepsek.php", "delete_book", LibraryApi::deleteBook);
        r.post("/api/siswa/api_library_siswa.php", "get_all_books", req -> books(false));
        r.post("/api/siswa/api_library_siswa.php", "increment_counter", LibraryApi::increment);

        r.get("/api/guru/api_arsip_sekolah.php", LibraryApi::arsipGuru);
        r.post("/api/guru/api_action_arsip.php", "update_visibilitas", LibraryApi::visibilitasGuru);
        r.post("/api/guru/api_action_arsip.php", "delete", LibraryApi::deleteGuru);
        r.post("/api/guru/api_upload_arsip.php", LibraryApi::uploadGuru);
        r.post("/api/kepsek/api_arsip_kepsek.php", "get_list", LibraryApi::arsipKepsek);
        r.post("/api/kepsek/api_arsip_kepsek.php", "upload", LibraryApi::uploadKepsek);
        r.post("/api/kepsek/api_arsip_kepsek.php", "update_visibilitas", req -> setVisibilitas(req.i("arsip_id", 0), req.p("visibilitas")));
        r.post("/api/kepsek/api_arsip_kepsek.php", "delete", req -> deleteArsip(req.i("arsip_id", 0)));
    }

    // ---------------------------------------------------------------- library

    /** Every book, newest first; the counters too for the teacher's and principal's lists. */
    static Object books(boolean withCounts) {
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> b : Db.rows("SELECT * FROM ebook ORDER BY tgl_upload DESC, ebook_id DESC")) {
            Map<String, Object> o = Json.obj("ebook_id", String.valueOf(b.get("ebook_id")), "judul_buku", b.get("judul_buku"),
                    "nama_mapel", b.get("nama_mapel"), "target_kelas", b.get("target_kelas"), "kategori", b.get("kategori"),
                    "cover_img", b.get("cover_img"), "file_pdf", b.get("file_pdf"), "uploaded_by_nip", b.get("uploaded_by_nip"),
                    "tgl_upload", String.valueOf(b.get("tgl_upload")).substring(0, 10));
            if (withCounts) {
                o.put("jumlah_dilihat", String.valueOf(b.get("jumlah_dilihat")));
                o.put("jumlah_didownload", String.valueOf(b.get("jumlah_didownload")));
            }
            data.add(o);
        }
        return data.isEmpty() ? Json.obj("status", "error", "message", "Belum ada buku.", "data", data) : Json.ok("data", data);
    }

    static Object deleteBook(Req req) {
        Map<String, Object> b = Db.row("SELECT cover_img, file_pdf FROM ebook WHERE ebook_id = ?", req.i("ebook_id", 0));
        if (b == null) return Json.err("Buku tidak ditemukan");
        Db.exec("DELETE FROM ebook WHERE ebook_id = ?", req.i("ebook_id", 0));
        Store.delete(COVERS + b.get("cover_img"));
        Store.delete(PDFS + b.get("file_pdf"));
        return Json.ok("message", "Buku berhasil dihapus");
    }

    static Object updateBook(Req req) {
        String judul = req.need("judul"), mapel = req.need("mapel");
        int n = Db.exec("UPDATE ebook SET judul_buku = ?, nama_mapel = ?, target_kelas = ?, kategori = ? WHERE ebook_id = ?",
                judul, mapel, req.p("kelas").trim(), req.p("kategori").trim(), req.i("ebook_id", 0));
        return n == 0 ? Json.err("Buku tidak ditemukan") : Json.ok("message", "Data buku berhasil diupdate");
    }

    /** UploadBukuActivity: the form with its cover image and PDF, stored where the app reads them back. */
    static Object uploadBook(Req req) {
        String judul = req.need("judul"), mapel = req.need("mapel");
        Req.Upload cover = req.file("cover"), pdf = req.file("file_pdf");
        if (cover == null || pdf == null) return Json.err("Sampul dan file PDF wajib diunggah");
        if (!new String(pdf.data, 0, Math.min(5, pdf.data.length)).startsWith("%PDF")) return Json.err("File buku harus berupa PDF");
        String coverName = Store.newName("cover", cover.ext()), pdfName = Store.newName("book", "pdf");
        Store.save(COVERS + coverName, cover.data);
        Store.save(PDFS + pdfName, pdf.data);
        Db.insert("INSERT INTO ebook (judul_buku, nama_mapel, target_kelas, kategori, cover_img, file_pdf, uploaded_by_nip)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", judul, mapel, req.p("kelas", "Semua"), req.p("kategori", "Lainnya"),
                coverName, pdfName, req.p("nip").trim());
        return Json.ok("message", "Buku berhasil diunggah");
    }

    static Object increment(Req req) {
        String col = req.p("tipe").equals("download") ? "jumlah_didownload" : req.p("tipe").equals("view") ? "jumlah_dilihat" : null;
        if (col == null) return Json.err("tipe harus view atau download");
        int n = Db.exec("UPDATE ebook SET " + col + " = " + col + " + 1 WHERE ebook_id = ?", req.i("ebook_id", 0));
        return n == 0 ? Json.err("Buku tidak ditemukan") : Json.ok("message", "Tercatat");
    }

    // ---------------------------------------------------------------- archive

    private static int userIdOf(String username) {
        return Db.num("SELECT COALESCE(MAX(user_id), 0) FROM users WHERE username = ?", username);
    }

    private static String tipe(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "FILE" : path.substring(dot + 1).toUpperCase();
    }

    /** ArsipSekolahActivity: the public archive and the teacher's own private files. */
    static Object arsipGuru(Req req) {
        int me = userIdOf(req.p("nip").trim());
        if (me == 0) return Json.err("Sesi tidak valid, silakan login ulang.");
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> a : Db.rows("SELECT a.*, p.nama_lengkap FROM arsip a JOIN v_pengguna p ON p.user_id = a.user_id"
                + " WHERE a.visibilitas = 'publik' OR a.user_id = ? ORDER BY a.tanggal DESC", me)) {
            data.add(Json.obj("id", String.valueOf(a.get("arsip_id")), "judul", a.get("nama_arsip"), "deskripsi", a.get("deskripsi"),
                    "tipe", tipe(String.valueOf(a.get("file_path"))), "tanggal", String.valueOf(a.get("tanggal")).substring(0, 10),
                    "full_url", a.get("file_path"), "visibilitas", a.get("visibilitas"),
                    "is_mine", ((Number) a.get("user_id")).intValue() == me, "uploader", a.get("nama_lengkap")));
        }
        return Json.ok("data", data);
    }

    private static void mustOwn(Req req) {
        if (Db.num("SELECT COUNT(*) FROM arsip WHERE arsip_id = ? AND user_id = ?", req.i("arsip_id", 0),
                userIdOf(req.p("nip").trim())) == 0)
            throw new ApiError("Hanya pengunggah yang dapat mengubah arsip ini.");
    }

    static Object visibilitasGuru(Req req) {
        mustOwn(req);
        return setVisibilitas(req.i("arsip_id", 0), req.p("visibilitas"));
    }

    static Object deleteGuru(Req req) {
        mustOwn(req);
        return deleteArsip(req.i("arsip_id", 0));
    }

    static Object setVisibilitas(int arsipId, String vis) {
        if (!vis.equals("publik") && !vis.equals("privat")) return Json.err("Visibilitas harus publik atau privat");
        int n = Db.exec("UPDATE arsip SET visibilitas = ? WHERE arsip_id = ?", vis, arsipId);
        return n == 0 ? Json.err("Arsip tidak ditemukan") : Json.ok("message", "Visibilitas diubah menjadi " + vis);
    }

    static Object deleteArsip(int arsipId) {
        String path = Db.str("SELECT file_path FROM arsip WHERE arsip_id = ?", arsipId);
        if (path.isEmpty()) return Json.err("Arsip tidak ditemukan");
        Db.exec("DELETE FROM arsip WHERE arsip_id = ?", arsipId);
        Store.delete(path);
        return Json.ok("message", "Arsip berhasil dihapus");
    }

    /** Stores an uploaded archive file of user userId. */
    private static Object saveArsip(Req req, int userId) {
        String nama = req.p("nama_arsip").trim();
        Req.Upload f = req.file("file_arsip");
        if (userId == 0) return Json.err("Sesi tidak valid, silakan login ulang.");
        if (nama.isEmpty() || f == null || f.data.length == 0) return Json.err("Nama arsip dan file wajib diisi");
        String vis = req.p("visibilitas").trim().toLowerCase();
        String path = Store.save(ARSIP + Store.newName("arsip", f.ext()), f.data);
        Db.insert("INSERT INTO arsip (nama_arsip, deskripsi, semester, visibilitas, file_path, user_id) VALUES (?, ?, ?, ?, ?, ?)",
                nama, req.p("deskripsi").trim(), req.p("semester").trim(), vis.equals("publik") ? "publik" : "privat", path, userId);
        return Json.ok("message", "Arsip berhasil diunggah");
    }

    static Object uploadGuru(Req req) { return saveArsip(req, userIdOf(req.p("nip").trim())); }

    static Object uploadKepsek(Req req) {
        Object result = saveArsip(req, req.i("user_id", 0));
        return "success".equals(((Map<?, ?>) result).get("status")) ? result : Reply.json(400, result);
    }

    /** ArsipKepsekActivity: the whole archive, searched by name, description or semester. */
    static Object arsipKepsek(Req req) {
        String q = "%" + req.p("search").trim().toLowerCase() + "%";
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> a : Db.rows("SELECT a.*, p.nama_lengkap FROM arsip a LEFT JOIN v_pengguna p ON p.user_id = a.user_id"
                + " WHERE LOWER(a.nama_arsip) LIKE ? OR LOWER(a.deskripsi) LIKE ? OR LOWER(a.semester) LIKE ?"
                + " ORDER BY a.tanggal DESC", q, q, q)) {
            data.add(Json.obj("arsip_id", String.valueOf(a.get("arsip_id")), "nama_arsip", a.get("nama_arsip"),
                    "deskripsi", a.get("deskripsi"), "arsip_semester", a.get("semester"), "visibilitas", a.get("visibilitas"),
                    "file_url", req.url(String.valueOf(a.get("file_path"))), "file_path", a.get("file_path"),
                    "pengunggah", a.get("nama_lengkap")));
        }
        return Json.ok("data", data);
    }
}
