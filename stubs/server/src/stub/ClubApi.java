// Stand-in of the school's web API: the extracurricular clubs (coaches' sessions, members, attendance, history, principal's monitoring, student's clubs).
package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class ClubApi {
    private ClubApi() {}

    private static final Set<String> STATUSES = Set.of("Hadir", "Sakit", "Izin", "Alpa");
    private static final String[] HARI = {"Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu"};
    private static final String[] BULAN = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus",
            "September", "Oktober", "November", "Desember"};

    static void register(Router r) {
        r.post("/api/guru/api_get_ekskul_guru.php", ClubApi::ekskulGuru);
        r.post("/api/guru/api_check_kegiatan_aktif.php", ClubApi::cekSesiAktif);
        r.post("/api/guru/api_get_anggota_ekskul.php", ClubApi::anggota);
        r.post("/api/guru/api_create_kegiatan_ekskul.php", ClubApi::buatKegiatan);
        r.post("/api/guru/api_get_list_siswa_absensi.php", ClubApi::daftarSiswaAbsensi);
        r.post("/api/guru/api_update_absen_manual.php", ClubApi::updateAbsenManual);
        r.post("/api/guru/api_absen_scan_ekskul.php", ClubApi::absenScan);
        r.post("/api/guru/api_get_riwayat_ekskul.php", ClubApi::riwayat);
        r.get("/api/guru/api_cetak_laporan_kegiatan_ekskul.php", ClubApi::cetakLaporan);
        String kepsek = "/api/kepsek/api_ekskul_kepsek.php";
        r.post(kepsek, "get_filter_ekskul", ClubApi::filterEkskul);
        r.post(kepsek, "get_kegiatan_by_ekskul", ClubApi::kegiatanByEkskul);
        r.post(kepsek, "get_absensi_detail", ClubApi::absensiDetail);
    }

    // ---------------------------------------------------------------- helpers

    /** "2026-02-14" → "Sabtu, 14 Februari 2026". */
    static String tanggalIndo(Object date) {
        java.time.LocalDate d = java.time.LocalDate.parse(String.valueOf(date));
        return HARI[d.getDayOfWeek().getValue() - 1] + ", " + d.getDayOfMonth() + " " + BULAN[d.getMonthValue() - 1] + " " + d.getYear();
    }

    /** "15:30:00" → "15:30". */
    private static String hm(Object time) {
        String t = String.valueOf(time);
        return t.length() >= 5 ? t.substring(0, 5) : t;
    }

    /** A group name as the app sends it: "" and the text "null" both mean no group. */
    private static String kelompok(Req req) {
        String k = req.p("nama_kelompok").trim();
        return k.equals("null") ? "" : k;
    }

    private static Map<String, Object> kegiatan(int kegiatanId) {
        return Db.row("SELECT k.kegiatan_id, k.ekskul_id, k.nama_kelompok, k.nip, k.tanggal, k.jam_mulai, k.jam_selesai,"
                + " k.materi, k.lokasi, k.status, e.nama_ekskul, g.nama_lengkap AS nama_guru FROM kegiatan_ekskul k"
                + " JOIN ekskul e ON e.ekskul_id = k.ekskul_id LEFT JOIN guru g ON g.nip = k.nip WHERE k.kegiatan_id = ?", kegiatanId);
    }

    private static Map<String, Object> needKegiatan(Req req) {
        Map<String, Object> k = kegiatan(req.i("kegiatan_id", 0));
        if (k == null) throw new ApiError("Kegiatan tidak ditemukan");
        return k;
    }

    private static boolean isPembina(Object ekskulId, String nip) {
        return Db.num("SELECT COUNT(*) FROM pembina_ekskul WHERE ekskul_id = ? AND nip = ?", ekskulId, nip) > 0;
    }

    private static void needPembina(Object ekskulId, String nip) {
        if (nip.isEmpty() || !isPembina(ekskulId, nip)) throw new ApiError("Anda bukan pembina ekskul ini");
    }

    /** The students of a session: active members of its club (of the group, when one is given) and anyone recorded. */
    private static List<Map<String, Object>> siswaSesi(Object kegiatanId, Object ekskulId, String kelompok) {
        return Db.rows("SELECT s.nisn, s.nama_lengkap, COALESCE(kl.nama_kelas, '-') AS nama_kelas, a.nama_kelompok,"
                + " COALESCE(ab.status_kehadiran, 'Belum') AS status_kehadiran, COALESCE(ab.keterangan, '') AS keterangan"
                + " FROM anggota_ekskul a JOIN siswa s ON s.nisn = a.nisn LEFT JOIN kelas kl ON kl.kelas_id = s.kelas_id"
                + " LEFT JOIN absen_ekskul ab ON ab.kegiatan_id = ? AND ab.nisn = a.nisn"
                + " WHERE a.ekskul_id = ? AND (? = '' OR a.nama_kelompok = ?) AND (a.status_anggota = 'Aktif' OR ab.id IS NOT NULL)"
                + " ORDER BY s.nama_lengkap", kegiatanId, ekskulId, kelompok, kelompok);
    }

    /** Writes one student's status for a session (insert or change). */
    private static void simpanStatus(Object kegiatanId, String nisn, String status, String nip) {
        int n = Db.exec("UPDATE absen_ekskul SET status_kehadiran = ?, waktu = CURRENT_TIMESTAMP, nip_pencatat = ?"
                + " WHERE kegiatan_id = ? AND nisn = ?", status, nip, kegiatanId, nisn);
        if (n == 0)
            Db.exec("INSERT INTO absen_ekskul (kegiatan_id, nisn, status_kehadiran, nip_pencatat) VALUES (?, ?, ?, ?)",
                    kegiatanId, nisn, status, nip);
    }

    private static final String COUNTS =
            "(SELECT COUNT(*) FROM absen_ekskul a WHERE a.kegiatan_id = k.kegiatan_id AND a.status_kehadiran = 'Hadir') AS h,"
            + " (SELECT COUNT(*) FROM absen_ekskul a WHERE a.kegiatan_id = k.kegiatan_id AND a.status_kehadiran = 'Sakit') AS s,"
            + " (SELECT COUNT(*) FROM absen_ekskul a WHERE a.kegiatan_id = k.kegiatan_id AND a.status_kehadiran = 'Izin') AS i,"
            + " (SELECT COUNT(*) FROM absen_ekskul a WHERE a.kegiatan_id = k.kegiatan_id AND a.status_kehadiran = 'Alpa') AS al";

    // ---------------------------------------------------------------- coach

    /** EkskulActivity: nip → the clubs (and groups) this teacher coaches. */
    static Object ekskulGuru(Req req) {
        String nip = req.p("nip").trim();
        if (nip.isEmpty()) return Json.err("NIP tidak ditemukan, silakan login ulang");
        List<Map<String, Object>> rows = Db.rows("SELECT e.ekskul_id, e.nama_ekskul, p.peran, p.nama_kelompok, e.metode_absensi"
                + " FROM pembina_ekskul p JOIN ekskul e ON e.ekskul_id = p.ekskul_id WHERE p.nip = ?"
                + " ORDER BY e.nama_ekskul, p.nama_kelompok", nip);
        if (rows.isEmpty()) return Json.err("Anda belum terdaftar sebagai pembina ekstrakurikuler");
        return Json.ok("data", rows);
    }

    /** DetailEkskulActivity: ekskul_id + nama_kelompok → today's open session ("found") or "not_found". */
    static Object cekSesiAktif(Req req) {
        Map<String, Object> k = Db.row("SELECT kegiatan_id, materi FROM kegiatan_ekskul WHERE ekskul_id = ? AND nama_kelompok = ?"
                + " AND status = 'Berlangsung' AND tanggal = CURRENT_DATE ORDER BY kegiatan_id DESC LIMIT 1",
                req.i("ekskul_id", 0), kelompok(req));
        if (k == null) return Json.obj("status", "not_found", "message", "Tidak ada sesi aktif hari ini");
        return Json.obj("status", "found", "data", k);
    }

    /** DataAnggotaActivity: ekskul_id + nama_kelompok → the members with class, gender, status and photo file. */
    static Object anggota(Req req) {
        int ekskulId = req.i("ekskul_id", 0);
        if (Db.num("SELECT COUNT(*) FROM ekskul WHERE ekskul_id = ?", ekskulId) == 0) return Json.err("Ekskul tidak ditemukan");
        String kelompok = kelompok(req);
        List<Map<String, Object>> rows = Db.rows("SELECT a.anggota_id, s.nisn, s.nama_lengkap, COALESCE(kl.nama_kelas, '-') AS nama_kelas,"
                + " COALESCE(s.jenis_kelamin, '') AS jenis_kelamin, a.status_anggota, COALESCE(u.foto_profil, '') AS foto_profil"
                + " FROM anggota_ekskul a JOIN siswa s ON s.nisn = a.nisn LEFT JOIN kelas kl ON kl.kelas_id = s.kelas_id"
                + " LEFT JOIN users u ON u.user_id = s.user_id WHERE a.ekskul_id = ? AND (? = '' OR a.nama_kelompok = ?)"
                + " ORDER BY s.nama_lengkap", ekskulId, kelompok, kelompok);
        return Json.ok("data", rows);
    }

    /** InputKegiatanEkskulActivity: a new session today for the coach's club and group → top-level kegiatan_id. */
    static Object buatKegiatan(Req req) {
        String nip = req.p("nip").trim();
        int ekskulId = req.i("ekskul_id", 0);
        needPembina(ekskulId, nip);
        String materi = req.p("materi").trim();
        if (materi.isEmpty()) return Json.err("Materi kegiatan wajib diisi");
        String mulai = req.p("jam_mulai").trim(), selesai = req.p("jam_selesai").trim();
        java.time.LocalTime jm, js;
        try {
            jm = java.time.LocalTime.parse(mulai.length() == 5 ? mulai + ":00" : mulai);
            js = java.time.LocalTime.parse(selesai.length() == 5 ? selesai + ":00" : selesai);
        } catch (java.time.format.DateTimeParseException e) {
            return Json.err("Format jam tidak valid (HH:mm)");
        }
        long id = Db.insert("INSERT INTO kegiatan_ekskul (ekskul_id, nama_kelompok, nip, tanggal, jam_mulai, jam_selesai, materi, lokasi, status)"
                + " VALUES (?, ?, ?, CURRENT_DATE, ?, ?, ?, ?, 'Berlangsung')", ekskulId, kelompok(req), nip, jm, js, materi,
                req.p("lokasi").trim());
        return Json.ok("message", "Sesi berhasil dibuat", "kegiatan_id", id);
    }

    /** InputAbsenManualActivity and DetailRiwayatActivity: a session's students with their status ("Belum" when none). */
    static Object daftarSiswaAbsensi(Req req) {
        Map<String, Object> k = needKegiatan(req);
        if (req.has("ekskul_id") && req.i("ekskul_id", 0) != ((Number) k.get("ekskul_id")).intValue())
            return Json.err("Kegiatan ini bukan milik ekskul tersebut");
        return Json.ok("data", siswaSesi(k.get("kegiatan_id"), k.get("ekskul_id"), kelompok(req)));
    }

    /** InputAbsenManualActivity: nisn + kegiatan_id + status (Hadir/Sakit/Izin/Alpa, or "hapus" to clear) + nip. */
    static Object updateAbsenManual(Req req) {
        Map<String, Object> k = needKegiatan(req);
        String nip = req.p("nip").trim();
        needPembina(k.get("ekskul_id"), nip);
        String nisn = req.p("nisn").trim();
        String nama = Db.str("SELECT s.nama_lengkap FROM anggota_ekskul a JOIN siswa s ON s.nisn = a.nisn"
                + " WHERE a.ekskul_id = ? AND a.nisn = ?", k.get("ekskul_id"), nisn);
        if (nama.isEmpty()) return Json.err("Siswa bukan anggota ekskul ini");
        String status = req.p("status").trim();
        if (status.equals("hapus")) {
            Db.exec("DELETE FROM absen_ekskul WHERE kegiatan_id = ? AND nisn = ?", k.get("kegiatan_id"), nisn);
            return Json.ok("message", "Status kehadiran " + nama + " dihapus");
        }
        if (!STATUSES.contains(status)) return Json.err("Status tidak valid: " + status);
        simpanStatus(k.get("kegiatan_id"), nisn, status, nip);
        return Json.ok("message", nama + ": " + status);
    }

    /** InputAbsenScanActivity: the scanned text (NISN or card code) + kegiatan_id + nip → Hadir, or a warning when already in. */
    static Object absenScan(Req req) {
        String kode = req.p("nisn").trim();
        if (kode.isEmpty()) return Json.err("QR kosong");
        Map<String, Object> k = needKegiatan(req);
        String nip = req.p("nip").trim();
        needPembina(k.get("ekskul_id"), nip);
        Map<String, Object> s = Db.row("SELECT s.nisn, s.nama_lengkap, COALESCE(kl.nama_kelas, '-') AS nama_kelas FROM siswa s"
                + " LEFT JOIN kelas kl ON kl.kelas_id = s.kelas_id WHERE s.nisn = ? OR s.kode_qr = ?", kode, kode);
        if (s == null) return Json.err("QR tidak dikenal: " + kode);
        String nisn = (String) s.get("nisn"), nama = (String) s.get("nama_lengkap");
        String grup = (String) k.get("nama_kelompok");
        int anggota = Db.num("SELECT COUNT(*) FROM anggota_ekskul WHERE ekskul_id = ? AND nisn = ? AND status_anggota = 'Aktif'"
                + " AND (? = '' OR nama_kelompok = ?)", k.get("ekskul_id"), nisn, grup, grup);
        if (anggota == 0)
            return Json.err(nama + " bukan anggota aktif " + k.get("nama_ekskul") + (grup.isEmpty() ? "" : " kelompok " + grup));
        String now = Db.str("SELECT status_kehadiran FROM absen_ekskul WHERE kegiatan_id = ? AND nisn = ?", k.get("kegiatan_id"), nisn);
        if (now.equals("Hadir")) return Json.obj("status", "warning", "message", nama + " sudah tercatat hadir");
        simpanStatus(k.get("kegiatan_id"), nisn, "Hadir", nip);
        return Json.ok("message", nama + " (" + s.get("nama_kelas") + ") hadir");
    }

    /** RiwayatEkskulActivity: a club's (group's) sessions with their counts, the months that have any, optional month filter. */
    static Object riwayat(Req req) {
        int ekskulId = req.i("ekskul_id", 0);
        String kelompok = kelompok(req);
        String bulan = req.p("filter_bulan").trim();
        if (!bulan.isEmpty() && !bulan.matches("\\d{4}-\\d{2}")) return Json.err("Format bulan tidak valid (YYYY-MM)");
        List<Map<String, Object>> rows = Db.rows("SELECT k.kegiatan_id, k.tanggal, k.jam_mulai, k.jam_selesai, k.materi, k.lokasi,"
                + " k.nama_kelompok, " + COUNTS + " FROM kegiatan_ekskul k WHERE k.ekskul_id = ? AND (? = '' OR k.nama_kelompok = ?)"
                + " ORDER BY k.tanggal DESC, k.jam_mulai DESC", ekskulId, kelompok, kelompok);
        Set<String> months = new TreeSet<>(java.util.Comparator.reverseOrder());
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> k : rows) {
            String tgl = String.valueOf(k.get("tanggal"));
            months.add(tgl.substring(0, 7));
            if (!bulan.isEmpty() && !tgl.startsWith(bulan)) continue;
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("kegiatan_id", k.get("kegiatan_id"));
            o.put("tanggal", tgl);
            o.put("tanggal_fmt", tanggalIndo(tgl));
            o.put("jam_mulai", k.get("jam_mulai"));
            o.put("jam_selesai", k.get("jam_selesai"));
            o.put("materi", k.get("materi"));
            o.put("lokasi", k.get("lokasi"));
            o.put("nama_kelompok", k.get("nama_kelompok"));
            o.put("jum_hadir", k.get("h"));
            o.put("jum_sakit", k.get("s"));
            o.put("jum_izin", k.get("i"));
            o.put("jum_alpa", k.get("al"));
            data.add(o);
        }
        return Json.ok("available_months", new ArrayList<>(months), "data", data);
    }

    /** DetailRiwayatActivity (GET kegiatan_id, ekskul_id, auth_nip): the session's attendance report as a PDF. */
    static Object cetakLaporan(Req req) {
        Map<String, Object> k = kegiatan(req.i("kegiatan_id", 0));
        if (k == null || req.i("ekskul_id", 0) != ((Number) k.get("ekskul_id")).intValue())
            throw new ApiError(404, "Kegiatan tidak ditemukan");
        String nip = req.p("auth_nip").trim();
        boolean kepsek = Db.num("SELECT COUNT(*) FROM users WHERE username = ? AND role_id = 2", nip) > 0;
        if (nip.isEmpty() || !(kepsek || isPembina(k.get("ekskul_id"), nip))) throw new ApiError(403, "Akses ditolak");
        String grup = (String) k.get("nama_kelompok");
        List<Map<String, Object>> siswa = siswaSesi(k.get("kegiatan_id"), k.get("ekskul_id"), grup);
        Pdf pdf = new Pdf().heading("Laporan Kegiatan Ekstrakurikuler")
                .line("Ekskul   : " + k.get("nama_ekskul") + (grup.isEmpty() ? "" : " (Kelompok " + grup + ")"))
                .line("Tanggal  : " + tanggalIndo(k.get("tanggal")) + ", " + hm(k.get("jam_mulai")) + " - " + hm(k.get("jam_selesai")))
                .line("Materi   : " + k.get("materi"))
                .line("Lokasi   : " + k.get("lokasi"))
                .line("Pembina  : " + k.get("nama_guru"))
                .line("")
                .line(String.format("%-4s %-28s %-8s %-8s %s", "No", "Nama", "Kelas", "Status", "Keterangan"));
        Map<String, Integer> rekap = new LinkedHashMap<>();
        for (String st : new String[] {"Hadir", "Sakit", "Izin", "Alpa", "Belum"}) rekap.put(st, 0);
        int no = 0;
        for (Map<String, Object> s : siswa) {
            String st = (String) s.get("status_kehadiran");
            rekap.merge(st, 1, Integer::sum);
            pdf.line(String.format("%-4d %-28s %-8s %-8s %s", ++no, s.get("nama_lengkap"), s.get("nama_kelas"), st, s.get("keterangan")));
        }
        pdf.line("").line("Rekap: H " + rekap.get("Hadir") + "  S " + rekap.get("Sakit") + "  I " + rekap.get("Izin")
                + "  A " + rekap.get("Alpa") + "  Belum " + rekap.get("Belum"));
        return Reply.pdf(pdf.bytes(), "Laporan_Ekskul_" + k.get("kegiatan_id") + ".pdf");
    }

    // ---------------------------------------------------------------- principal

    /** MonitoringEkskulActivity: every club, for the chips. */
    static Object filterEkskul(Req req) {
        return Json.ok("data", Db.rows("SELECT ekskul_id, nama_ekskul FROM ekskul ORDER BY nama_ekskul"));
    }

    /** MonitoringEkskulActivity: ekskul_id → its sessions (all groups), newest first, with coach and counts. */
    static Object kegiatanByEkskul(Req req) {
        List<Map<String, Object>> rows = Db.rows("SELECT k.kegiatan_id, k.tanggal, k.jam_mulai, k.jam_selesai, k.materi, k.nama_kelompok,"
                + " g.nama_lengkap AS nama_guru, " + COUNTS + " FROM kegiatan_ekskul k LEFT JOIN guru g ON g.nip = k.nip"
                + " WHERE k.ekskul_id = ? ORDER BY k.tanggal DESC, k.jam_mulai DESC", req.i("ekskul_id", 0));
        if (rows.isEmpty()) return Json.obj("status", "empty", "message", "Belum ada kegiatan");
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> k : rows) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("kegiatan_id", k.get("kegiatan_id"));
            o.put("tanggal_format", tanggalIndo(k.get("tanggal")));
            o.put("jam_mulai", hm(k.get("jam_mulai")));
            o.put("jam_selesai", hm(k.get("jam_selesai")));
            o.put("materi", k.get("materi"));
            if (!String.valueOf(k.get("nama_kelompok")).isEmpty()) o.put("nama_kelompok", k.get("nama_kelompok"));
            if (k.get("nama_guru") != null) o.put("nama_guru", k.get("nama_guru"));
            o.put("hadir", k.get("h"));
            o.put("sakit", k.get("s"));
            o.put("izin", k.get("i"));
            o.put("alpa", k.get("al"));
            data.add(o);
        }
        return Json.ok("data", data);
    }

    /** MonitoringEkskulActivity: kegiatan_id → the attendance recorded for it. */
    static Object absensiDetail(Req req) {
        List<Map<String, Object>> rows = Db.rows("SELECT s.nama_lengkap, COALESCE(kl.nama_kelas, '-') AS nama_kelas, a.status_kehadiran,"
                + " a.keterangan FROM absen_ekskul a JOIN siswa s ON s.nisn = a.nisn LEFT JOIN kelas kl ON kl.kelas_id = s.kelas_id"
                + " WHERE a.kegiatan_id = ? ORDER BY s.nama_lengkap", req.i("kegiatan_id", 0));
        if (rows.isEmpty()) return Json.err("Belum ada data absensi");
        return Json.ok("data", rows);
    }
}
