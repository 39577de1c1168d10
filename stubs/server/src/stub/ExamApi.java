// Stand-in of the school's web API: the summative exam (rooms and participants, committee decree, room map, room reports).
package stub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ExamApi {
    private ExamApi() {}

    private static final String[] BULAN = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus",
            "September", "Oktober", "November", "Desember"};
    private static final String[] HARI = {"Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu"};

    static void register(Router r) {
        r.post("/api/guru/api_get_info_sumatif.php", ExamApi::info);
        r.post("/api/guru/api_berita_acara_sumatif.php", "load_detail", ExamApi::loadDetail);
        r.post("/api/guru/api_berita_acara_sumatif.php", "simpan", ExamApi::simpan);
        r.post("/api/guru/api_get_data_ujian_lengkap.php", "ruang_peserta", ExamApi::ruangPeserta);
        r.get("/api/guru/api_view_sk_panitia.php", ExamApi::skPanitia);
        r.any("/api/umum/api_denah_ruang.php", ExamApi::denah);
    }

    /** The exam asked for, or the active one when ujian_id is 0 or unknown; null when there is none. */
    private static Map<String, Object> ujian(int ujianId) {
        Map<String, Object> u = Db.row("SELECT * FROM ujian WHERE ujian_id = ?", ujianId);
        return u != null ? u : Db.row("SELECT * FROM ujian WHERE is_aktif ORDER BY ujian_id DESC LIMIT 1");
    }

    private static String tanggalIndo(String isoDate) {
        LocalDate d = LocalDate.parse(isoDate);
        return HARI[d.getDayOfWeek().getValue() - 1] + ", " + d.getDayOfMonth() + " " + BULAN[d.getMonthValue() - 1] + " " + d.getYear();
    }

    private static String jam(Object time) { return String.valueOf(time).substring(0, 5); }

    /** The names of a session's subjects, "Matematika, Fisika". */
    private static String namaMapel(Object mapelIds) {
        List<String> names = new ArrayList<>();
        for (String id : String.valueOf(mapelIds).split(","))
            names.add(Db.str("SELECT nama_mapel FROM mapel WHERE mapel_id = ?", Integer.parseInt(id.trim())));
        return String.join(", ", names);
    }

    /** SumatifActivity / BeritaAcaraActivity: the exam and the rooms and sessions that nip supervises. */
    static Object info(Req req) {
        String nip = req.p("nip").trim();
        Map<String, Object> u = ujian(req.i("ujian_id", 0));
        if (u == null) return Json.err("Belum ada ujian sumatif yang aktif.");
        Object ujianId = u.get("ujian_id");
        String jabatan = Db.str("SELECT jabatan FROM ujian_panitia WHERE ujian_id = ? AND nip = ?", ujianId, nip);
        List<Object> mengawas = new ArrayList<>();
        for (Map<String, Object> m : Db.rows("SELECT j.jadwal_id, j.tanggal, j.sesi, j.jam_mulai, j.jam_selesai, j.mapel_ids,"
                + " r.ruang_id, r.nama_ruangan FROM ujian_pengawas p JOIN ujian_jadwal j ON j.jadwal_id = p.jadwal_id"
                + " JOIN ujian_ruang r ON r.ruang_id = p.ruang_id WHERE j.ujian_id = ? AND p.nip = ?"
                + " ORDER BY j.tanggal, j.sesi, r.nama_ruangan", ujianId, nip)) {
            mengawas.add(Json.obj("jadwal_id", m.get("jadwal_id"), "ruang_id", m.get("ruang_id"),
                    "nama_ruangan", m.get("nama_ruangan"), "nama_mapel", namaMapel(m.get("mapel_ids")),
                    "tanggal_ujian", m.get("tanggal"), "tanggal_indo", tanggalIndo(String.valueOf(m.get("tanggal"))),
                    "sesi", m.get("sesi"), "jam_mulai", jam(m.get("jam_mulai")), "jam_selesai", jam(m.get("jam_selesai"))));
        }
        Map<String, Object> ta = Db.row("SELECT tahun_mulai, tahun_selesai, semester FROM tahun_ajaran WHERE tahun_id = ?", u.get("tahun_id"));
        String target = String.valueOf(u.get("target_kelas"));
        return Json.ok("ujian", Json.obj("ujian_id", ujianId, "nama_ujian", u.get("nama_ujian"),
                        "tahun_ajaran", ta == null ? "" : ta.get("tahun_mulai") + "/" + ta.get("tahun_selesai") + " " + ta.get("semester"),
                        "nomor_sk", u.get("nomor_sk"),
                        "status_kepanitiaan", jabatan.isEmpty() ? (mengawas.isEmpty() ? "" : "Pengawas") : jabatan,
                        "target_kelas", target),
                "mengawas", mengawas);
    }

    /** The participants of a room who are recorded Sakit, Izin or Alpa on the session's date. */
    private static List<Map<String, Object>> tidakHadir(int jadwalId, int ruangId) {
        return Db.rows("SELECT s.nama_lengkap, a.status FROM ujian_peserta p JOIN ujian_jadwal j ON j.ujian_id = p.ujian_id"
                + " JOIN siswa s ON s.nisn = p.nisn JOIN absensi_siswa a ON a.nisn = p.nisn AND a.tanggal = j.tanggal"
                + " WHERE j.jadwal_id = ? AND p.ruang_id = ? AND a.status IN ('Sakit', 'Izin', 'Alpa') ORDER BY p.nomor_urut",
                jadwalId, ruangId);
    }

    private static void mustSupervise(String nip, int jadwalId, int ruangId) {
        if (Db.num("SELECT COUNT(*) FROM ujian_pengawas WHERE jadwal_id = ? AND ruang_id = ? AND nip = ?", jadwalId, ruangId, nip) == 0)
            throw new ApiError("Anda bukan pengawas ruangan ini pada sesi tersebut.");
    }

    /** BeritaAcaraActivity: the saved report of a room and session, else what the attendance data gives. */
    static Object loadDetail(Req req) {
        String nip = req.p("nip").trim();
        int jadwalId = req.i("jadwal_id", 0), ruangId = req.i("ruang_id", 0);
        mustSupervise(nip, jadwalId, ruangId);
        int seharusnya = Db.num("SELECT COUNT(*) FROM ujian_peserta WHERE ruang_id = ?", ruangId);
        String mapel = namaMapel(Db.val("SELECT mapel_ids FROM ujian_jadwal WHERE jadwal_id = ?", jadwalId));
        Map<String, Object> ba = Db.row("SELECT b.*, g.nama_lengkap FROM berita_acara b JOIN guru g ON g.nip = b.nip_pengisi"
                + " WHERE b.jadwal_id = ? AND b.ruang_id = ?", jadwalId, ruangId);
        if (ba != null) {
            return Json.ok("daftar_mapel", mapel, "jumlah_seharusnya", seharusnya, "jumlah_hadir", ba.get("jumlah_hadir"),
                    "jumlah_tidak_hadir", ba.get("jumlah_tidak_hadir"), "daftar_tidak_hadir", ba.get("daftar_tidak_hadir"),
                    "catatan_kejadian", ba.get("catatan_kejadian"), "is_saved", true, "nama_pengisi", ba.get("nama_lengkap"));
        }
        List<String> absen = new ArrayList<>();
        for (Map<String, Object> s : tidakHadir(jadwalId, ruangId)) absen.add(s.get("nama_lengkap") + " (" + s.get("status") + ")");
        return Json.ok("daftar_mapel", mapel, "jumlah_seharusnya", seharusnya, "jumlah_hadir", seharusnya - absen.size(),
                "jumlah_tidak_hadir", absen.size(), "daftar_tidak_hadir", absen.isEmpty() ? "-" : String.join(", ", absen),
                "catatan_kejadian", "", "is_saved", false, "nama_pengisi", "");
    }

    /** BeritaAcaraActivity: saves (or updates) a room's report. */
    static Object simpan(Req req) {
        String nip = req.p("nip").trim();
        int jadwalId = req.i("jadwal_id", 0), ruangId = req.i("ruang_id", 0);
        mustSupervise(nip, jadwalId, ruangId);
        int hadir = req.i("jumlah_hadir", -1), tidakHadir = req.i("jumlah_tidak_hadir", -1);
        if (hadir < 0 || tidakHadir < 0) return Json.err("Jumlah hadir dan tidak hadir harus berupa angka.");
        boolean update = Db.num("SELECT COUNT(*) FROM berita_acara WHERE jadwal_id = ? AND ruang_id = ?", jadwalId, ruangId) > 0;
        Db.exec("MERGE INTO berita_acara (jadwal_id, ruang_id, jumlah_hadir, jumlah_tidak_hadir, daftar_tidak_hadir,"
                        + " catatan_kejadian, nip_pengisi, waktu_simpan) KEY (jadwal_id, ruang_id) VALUES (?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
                jadwalId, ruangId, hadir, tidakHadir, req.p("daftar_tidak_hadir").trim(), req.p("catatan_kejadian").trim(), nip);
        return Json.ok("message", update ? "Berita acara berhasil diperbarui." : "Berita acara berhasil disimpan.");
    }

    /** RuangUjianActivity: the exam's rooms with their occupancy and the participants of one room. */
    static Object ruangPeserta(Req req) {
        Map<String, Object> u = ujian(req.i("ujian_id", 0));
        if (u == null) return Json.err("Belum ada ujian sumatif yang aktif.");
        List<Map<String, Object>> ruangan = Db.rows("SELECT r.ruang_id, r.nama_ruangan, r.kapasitas,"
                + " (SELECT COUNT(*) FROM ujian_peserta p WHERE p.ruang_id = r.ruang_id) AS terisi"
                + " FROM ujian_ruang r WHERE r.ujian_id = ? ORDER BY r.nama_ruangan", u.get("ujian_id"));
        int ruangId = req.i("ruang_id", 0);
        boolean known = ruangan.stream().anyMatch(r -> ((Number) r.get("ruang_id")).intValue() == ruangId);
        int selected = known ? ruangId : ruangan.isEmpty() ? 0 : ((Number) ruangan.get(0).get("ruang_id")).intValue();
        List<Map<String, Object>> peserta = Db.rows("SELECT p.nomor_urut, p.nisn, s.nama_lengkap, k.nama_kelas, p.nama_moving"
                + " FROM ujian_peserta p JOIN siswa s ON s.nisn = p.nisn LEFT JOIN kelas k ON k.kelas_id = s.kelas_id"
                + " WHERE p.ruang_id = ? ORDER BY p.nomor_urut", selected);
        return Json.ok("selected_ruang", selected, "ruangan", ruangan, "peserta", peserta);
    }

    private static String esc(Object s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** SkPanitiaActivity: the committee decree of the exam as an HTML page, the viewer's own duties marked. */
    static Object skPanitia(Req req) {
        String nip = req.p("nip").trim();
        Map<String, Object> u = ujian(req.i("ujian_id", 0));
        if (u == null) return Reply.html("<html><body><p>Belum ada ujian sumatif yang aktif.</p></body></html>");
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>SK Panitia</title></head><body>")
                .append("<h2>SURAT KEPUTUSAN KEPALA SEKOLAH</h2><p>Nomor: ").append(esc(u.get("nomor_sk")))
                .append("</p><p>Tentang Panitia dan Pengawas ").append(esc(u.get("nama_ujian")))
                .append("</p><h3>Susunan Panitia</h3><table border=\"1\"><tr><th>No</th><th>Nama</th><th>NIP</th><th>Jabatan</th></tr>");
        int no = 1;
        for (Map<String, Object> p : Db.rows("SELECT p.nip, g.nama_lengkap, p.jabatan FROM ujian_panitia p JOIN guru g ON g.nip = p.nip"
                + " WHERE p.ujian_id = ? ORDER BY p.urutan", u.get("ujian_id")))
            h.append(nip.equals(p.get("nip")) ? "<tr style=\"background:#fff3cd\">" : "<tr>").append("<td>").append(no++)
                    .append("</td><td>").append(esc(p.get("nama_lengkap"))).append("</td><td>").append(esc(p.get("nip")))
                    .append("</td><td>").append(esc(p.get("jabatan"))).append("</td></tr>");
        h.append("</table><h3>Pengawas Ruang</h3><table border=\"1\"><tr><th>Tanggal</th><th>Sesi</th><th>Ruang</th><th>Pengawas</th></tr>");
        for (Map<String, Object> p : Db.rows("SELECT j.tanggal, j.sesi, r.nama_ruangan, g.nama_lengkap, p.nip FROM ujian_pengawas p"
                + " JOIN ujian_jadwal j ON j.jadwal_id = p.jadwal_id JOIN ujian_ruang r ON r.ruang_id = p.ruang_id"
                + " JOIN guru g ON g.nip = p.nip WHERE j.ujian_id = ? ORDER BY j.tanggal, j.sesi, r.nama_ruangan", u.get("ujian_id")))
            h.append(nip.equals(p.get("nip")) ? "<tr style=\"background:#fff3cd\">" : "<tr>").append("<td>")
                    .append(tanggalIndo(String.valueOf(p.get("tanggal")))).append("</td><td>").append(p.get("sesi"))
                    .append("</td><td>").append(esc(p.get("nama_ruangan"))).append("</td><td>").append(esc(p.get("nama_lengkap")))
                    .append("</td></tr>");
        return Reply.html(h.append("</table></body></html>").toString());
    }

    /** DenahRuangActivity: the active exam's room map, as a PDF built from the rooms and their seats. */
    static Object denah(Req req) {
        Map<String, Object> u = ujian(0);
        if (u == null) return Json.obj("has_denah", false, "title", "Belum Ada Ujian", "message", "Belum ada ujian sumatif yang aktif.");
        if (!Boolean.TRUE.equals(u.get("denah_ditetapkan")))
            return Json.obj("has_denah", false, "nama_ujian", u.get("nama_ujian"), "title", "Denah Belum Ditentukan",
                    "message", "Denah ruang ujian " + u.get("nama_ujian") + " belum ditetapkan oleh panitia.");
        Pdf pdf = new Pdf().heading("Denah Ruang " + u.get("nama_ujian"));
        for (Map<String, Object> r : Db.rows("SELECT ruang_id, nama_ruangan, kapasitas FROM ujian_ruang WHERE ujian_id = ?"
                + " ORDER BY nama_ruangan", u.get("ujian_id"))) {
            pdf.heading(r.get("nama_ruangan") + " (kapasitas " + r.get("kapasitas") + ")");
            for (Map<String, Object> p : Db.rows("SELECT p.nomor_urut, s.nama_lengkap, k.nama_kelas FROM ujian_peserta p"
                    + " JOIN siswa s ON s.nisn = p.nisn LEFT JOIN kelas k ON k.kelas_id = s.kelas_id WHERE p.ruang_id = ?"
                    + " ORDER BY p.nomor_urut", r.get("ruang_id")))
                pdf.line(String.format("Meja %2s  %-30s %s", p.get("nomor_urut"), p.get("nama_lengkap"), p.get("nama_kelas")));
        }
        String rel = Store.save("uploads/denah/denah_ruang_" + u.get("ujian_id") + ".pdf", pdf.bytes());
        return Json.obj("has_denah", true, "nama_ujian", u.get("nama_ujian"), "pdf_url", req.url(rel));
    }
}
