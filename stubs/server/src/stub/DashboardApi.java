// Stand-in of the school's web API: the home screens (student, teacher, principal and parent dashboards, role sync, app version, unread-suggestion badges).
package stub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DashboardApi {
    private DashboardApi() {}

    private static final Locale ID = new Locale("id", "ID");
    private static final DateTimeFormatter TGL = DateTimeFormatter.ofPattern("d MMMM yyyy", ID);
    private static final DateTimeFormatter LOG = DateTimeFormatter.ofPattern("dd/MM HH:mm");
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(Router r) {
        r.get("/api/version.json", DashboardApi::version);
        r.get("/api/umum/api_notif_saran.php", DashboardApi::notifSaran);
        r.post("/api/kepsek/api_dashboard_kepsek.php", "get_dashboard_stats", DashboardApi::kepsek);
        r.post("/api/guru/api_sync_role.php", DashboardApi::syncRole);
        r.post("/api/guru/api_get_jadwal_notifikasi.php", DashboardApi::jadwalNotifikasi);
        r.post("/api/siswa/api_dashboard_siswa.php", "get_dashboard", DashboardApi::siswa);
        r.get("/api/siswa/api_pengumuman.php", DashboardApi::pengumuman);
        r.post("/api/siswa/api_profil.php", DashboardApi::profil);
        r.post("/api/siswa/api_upload_foto.php", DashboardApi::uploadFoto);
        r.post("/api/siswa/api_ganti_password.php", DashboardApi::gantiPassword);
        r.post("/api/ortu/api_dashboard_ortu.php", DashboardApi::ortu);
    }

    /** The update check of every home screen: the published build (app_version) and its download link. */
    static Object version(Req req) {
        Map<String, Object> v = Db.row("SELECT * FROM app_version ORDER BY version_code DESC LIMIT 1");
        if (v == null) return Json.err("Belum ada versi terbit");
        return Json.obj("version_code", v.get("version_code"), "version_name", v.get("version_name"),
                "download_url", req.url(String.valueOf(v.get("download_path"))),
                "force_update", ((Number) v.get("force_update")).intValue() == 1, "message", v.get("message"));
    }

    /** viewer_role=bk|kepsek → the suggestions that reader has not opened yet. */
    static Object notifSaran(Req req) {
        String role = req.p("viewer_role").trim();
        String col = role.equals("bk") ? "dibaca_bk" : role.equals("kepsek") ? "dibaca_kepsek" : null;
        if (col == null) return Json.err("viewer_role tidak valid");
        return Json.ok("viewer_role", role, "unread_count", Db.num("SELECT COUNT(*) FROM saran WHERE " + col + " = 0"));
    }

    /** The principal's home: today's staff and student attendance, this month's violations, today's journals,
     *  the principal's own attendance state, the latest activity log and the fresh profile. */
    static Object kepsek(Req req) {
        String nip = req.need("nip");
        Map<String, Object> g = Db.row("SELECT g.nama_lengkap, u.foto_profil FROM guru g JOIN users u ON u.user_id = g.user_id"
                + " WHERE g.nip = ?", nip);
        if (g == null) return Json.err("Data kepala sekolah tidak ditemukan");
        LocalDate today = LocalDate.now();
        int guruTotal = Db.num("SELECT COUNT(*) FROM guru WHERE status_akun = 'Aktif' AND nip <> ?", nip);
        int guruHadir = Db.num("SELECT COUNT(*) FROM absensi_guru a JOIN guru g ON g.nip = a.nip WHERE a.tanggal = ?"
                + " AND a.status IN ('Hadir', 'Terlambat') AND g.status_akun = 'Aktif' AND a.nip <> ?", today, nip);
        int siswaTotal = Db.num("SELECT COUNT(*) FROM siswa WHERE status_akun = 'Aktif'");
        int siswaHadir = Db.num("SELECT COUNT(*) FROM absensi_siswa a JOIN siswa s ON s.nisn = a.nisn WHERE a.tanggal = ?"
                + " AND a.status IN ('Hadir', 'Terlambat', 'Pulang Cepat') AND s.status_akun = 'Aktif'", today);
        int pelanggaran = Db.num("SELECT COUNT(*) FROM poin_siswa WHERE jenis = 'pelanggaran' AND tanggal BETWEEN ? AND ?",
                today.withDayOfMonth(1), today.withDayOfMonth(today.lengthOfMonth()));
        int jurnal = Db.num("SELECT COUNT(*) FROM jurnal WHERE tanggal = ?", today);

        List<Object> logs = new ArrayList<>();
        for (Map<String, Object> l : Db.rows("SELECT l.waktu, p.nama_lengkap, l.deskripsi FROM log_aktivitas l"
                + " LEFT JOIN v_pengguna p ON p.user_id = l.user_id ORDER BY l.waktu DESC, l.log_id DESC LIMIT 5")) {
            logs.add(Json.obj("waktu", LocalDateTime.parse(String.valueOf(l.get("waktu")), TS).format(LOG),
                    "user", l.get("nama_lengkap") == null ? "Sistem" : l.get("nama_lengkap"), "deskripsi", l.get("deskripsi")));
        }
        return Json.ok("data", Json.obj(
                "guru", Json.obj("hadir", guruHadir, "total", guruTotal),
                "siswa", Json.obj("hadir", siswaHadir, "total", siswaTotal),
                "pelanggaran_bulan", pelanggaran,
                "jurnal_hari_ini", jurnal,
                "status_absen_kepsek", staffState(nip, today),
                "logs", logs,
                "profil_terbaru", Json.obj("nama", g.get("nama_lengkap"), "foto_url", AuthApi.photoUrl(req, g.get("foto_profil")))));
    }

    /** none | masuk | pulang (left) | izin (also Dinas Luar) | sakit: the day's state of one staff member (the principal's
     *  dashboard and AbsenKepsek's check_status and submit). */
    static String staffState(String nip, LocalDate day) {
        Map<String, Object> a = Db.row("SELECT status, jam_masuk, jam_keluar FROM absensi_guru WHERE nip = ? AND tanggal = ?", nip, day);
        if (a == null) return "none";
        String st = String.valueOf(a.get("status"));
        if (st.equals("Izin") || st.equals("Dinas Luar")) return "izin";
        if (st.equals("Sakit")) return "sakit";
        if (a.get("jam_keluar") != null) return "pulang";
        return a.get("jam_masuk") != null ? "masuk" : "none"; // an 'Alfa' row without a check-in
    }

    /** DashboardGuru: the teacher's current role and homeroom class (they may change after the login). */
    static Object syncRole(Req req) {
        String nip = req.need("nip");
        Map<String, Object> u = Db.row("SELECT u.role_id, u.status_akun FROM users u JOIN guru g ON g.user_id = u.user_id"
                + " WHERE g.nip = ?", nip);
        if (u == null) return Json.err("Data guru tidak ditemukan");
        if (!"Aktif".equalsIgnoreCase(String.valueOf(u.get("status_akun")))) return Json.err("Akun Anda tidak aktif");
        String kelas = Db.str("SELECT nama_kelas FROM kelas WHERE nip_wali = ? ORDER BY tingkat, nama_kelas LIMIT 1", nip);
        return Json.ok("message", "Data sinkron", "role_id", u.get("role_id"), "is_wali_kelas", !kelas.isEmpty(),
                "nama_kelas", kelas);
    }

    /** The teacher's weekly lessons of the active year (the app keeps today's and sets reminders). */
    static Object jadwalNotifikasi(Req req) {
        String nip = req.need("nip");
        if (Db.row("SELECT nip FROM guru WHERE nip = ?", nip) == null) return Json.err("Data guru tidak ditemukan");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> j : Db.rows("SELECT j.hari, j.jam_mulai, m.nama_mapel, k.nama_kelas FROM jadwal j"
                + " JOIN tahun_ajaran t ON t.tahun_id = j.tahun_id AND t.is_aktif = 1"
                + " JOIN mapel m ON m.mapel_id = j.mapel_id JOIN kelas k ON k.kelas_id = j.kelas_id"
                + " WHERE j.nip_guru = ? ORDER BY j.jam_mulai, k.nama_kelas", nip)) {
            out.add(Json.obj("hari", j.get("hari"), "jam", String.valueOf(j.get("jam_mulai")).substring(0, 5),
                    "mapel", j.get("nama_mapel"), "kelas", j.get("nama_kelas")));
        }
        return Json.ok("data", out);
    }

    /** The student's home (DashboardFragment and the older DashboardSiswaActivity read the union of these keys). */
    static Object siswa(Req req) {
        String nisn = req.need("nisn");
        Map<String, Object> s = Db.row("SELECT s.nama_lengkap, k.nama_kelas, g.nama_lengkap AS wali, u.foto_profil"
                + " FROM siswa s JOIN users u ON u.user_id = s.user_id LEFT JOIN kelas k ON k.kelas_id = s.kelas_id"
                + " LEFT JOIN guru g ON g.nip = k.nip_wali WHERE s.nisn = ?", nisn);
        if (s == null) return Json.err("Data siswa tidak ditemukan");
        Map<String, Object> t = Db.row("SELECT tahun_id, tahun_mulai, tahun_selesai, semester FROM tahun_ajaran WHERE is_aktif = 1");
        int tahunId = t == null ? 0 : ((Number) t.get("tahun_id")).intValue();
        int pelanggaran = Db.num("SELECT COALESCE(SUM(poin), 0) FROM poin_siswa WHERE nisn = ? AND tahun_id = ? AND jenis = 'pelanggaran'",
                nisn, tahunId);
        int kebaikan = Db.num("SELECT COALESCE(SUM(poin), 0) FROM poin_siswa WHERE nisn = ? AND tahun_id = ? AND jenis = 'kebaikan'",
                nisn, tahunId);
        Map<String, Object> d = Json.obj(
                "nama", s.get("nama_lengkap"),
                "kelas", s.get("nama_kelas") == null ? "" : s.get("nama_kelas"),
                "wali_kelas", s.get("wali") == null ? "" : s.get("wali"),
                "foto_url", AuthApi.photoUrl(req, s.get("foto_profil")),
                "tahun_ajaran", t == null ? "" : t.get("tahun_mulai") + "/" + t.get("tahun_selesai") + " " + t.get("semester"),
                "poin_pelanggaran", pelanggaran,
                "poin_kebaikan", kebaikan,
                "poin_akhir", pelanggaran - kebaikan);
        String[][] counters = {{"total_hadir", "Hadir"}, {"total_telat", "Terlambat"}, {"total_sakit", "Sakit"},
                {"total_izin", "Izin"}, {"total_alpa", "Alpa"}, {"total_bolos", "Bolos"}, {"total_pulang_cepat", "Pulang Cepat"}};
        for (String[] c : counters)
            d.put(c[0], Db.num("SELECT COUNT(*) FROM absensi_siswa WHERE nisn = ? AND status = ?", nisn, c[1]));
        d.put("has_notification", Db.num("SELECT COUNT(*) FROM pengumuman WHERE tanggal >= ?", LocalDate.now().minusDays(7)) > 0);
        return Json.ok("data", d);
    }

    /** Every announcement, newest first, as a bare array; an attachment the store lacks is made as a PDF of the text. */
    static Object pengumuman(Req req) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : Db.rows("SELECT a.id, a.judul, a.isi, a.tanggal, a.kategori, a.lampiran, u.nama_lengkap AS pembuat"
                + " FROM pengumuman a LEFT JOIN v_pengguna u ON u.user_id = a.user_id ORDER BY a.tanggal DESC, a.id DESC")) {
            String lampiran = String.valueOf(p.get("lampiran")).trim();
            if (!lampiran.isEmpty() && !Store.exists(lampiran))
                Store.save(lampiran, new Pdf().heading(String.valueOf(p.get("judul"))).line(String.valueOf(p.get("tanggal")))
                        .line(String.valueOf(p.get("isi"))).bytes());
            LocalDate tgl = LocalDate.parse(String.valueOf(p.get("tanggal")));
            out.add(Json.obj("id", p.get("id"), "judul", p.get("judul"), "isi", p.get("isi"), "tanggal", tgl.format(TGL),
                    "raw_tanggal", tgl.toString(), "kategori", p.get("kategori"),
                    "pembuat", p.get("pembuat") == null ? "Admin" : p.get("pembuat"),
                    "lampiran", lampiran.isEmpty() ? "" : req.url(lampiran)));
        }
        return out;
    }

    /** The student's own profile (ProfilFragment). */
    static Object profil(Req req) {
        String nisn = req.need("nisn");
        Map<String, Object> s = Db.row("SELECT s.*, k.nama_kelas, u.username, u.foto_profil FROM siswa s JOIN users u ON u.user_id = s.user_id"
                + " LEFT JOIN kelas k ON k.kelas_id = s.kelas_id WHERE s.nisn = ?", nisn);
        if (s == null) return Json.err("Data siswa tidak ditemukan");
        String ortu = Db.str("SELECT o.nama_lengkap FROM ortu_siswa os JOIN ortu o ON o.nik = os.nik_ortu WHERE os.nisn = ?"
                + " ORDER BY os.id LIMIT 1", nisn);
        Object lahir = s.get("tanggal_lahir");
        String ttl = (s.get("tempat_lahir") == null ? "-" : s.get("tempat_lahir")) + ", "
                + (lahir == null ? "-" : LocalDate.parse(lahir.toString()).format(TGL));
        String jk = "L".equals(s.get("jenis_kelamin")) ? "Laki-laki" : "P".equals(s.get("jenis_kelamin")) ? "Perempuan" : "-";
        return Json.ok("data", Json.obj(
                "nama_lengkap", s.get("nama_lengkap"), "nisn", s.get("nisn"),
                "kelas", s.get("nama_kelas") == null ? "-" : s.get("nama_kelas"), "username", s.get("username"),
                "email", dash(s.get("email")), "jenis_kelamin", jk, "ttl", ttl, "agama", dash(s.get("agama")),
                "alamat", dash(s.get("alamat")), "no_hp", dash(s.get("no_hp")), "nama_ortu", ortu.isEmpty() ? "-" : ortu,
                "foto_url", AuthApi.photoUrl(req, s.get("foto_profil"))));
    }

    private static Object dash(Object v) { return v == null || v.toString().isBlank() ? "-" : v; }

    /** Multipart nisn + foto_profil: stores the picture under assets/user_photos/ and makes it the account's photo. */
    static Object uploadFoto(Req req) {
        String nisn = req.need("nisn");
        Map<String, Object> s = Db.row("SELECT u.user_id, u.foto_profil FROM siswa s JOIN users u ON u.user_id = s.user_id WHERE s.nisn = ?", nisn);
        if (s == null) return Json.err("Data siswa tidak ditemukan");
        Req.Upload f = req.file("foto_profil");
        if (f == null || f.data.length == 0) return Json.err("File foto wajib diunggah");
        String ext = imageExt(f.data);
        if (ext == null) return Json.err("File bukan gambar (JPG/PNG)");
        String name = Store.newName(nisn, ext);
        Store.save("assets/user_photos/" + name, f.data);
        Object old = s.get("foto_profil");
        if (old != null && !old.toString().isBlank()) Store.delete("assets/user_photos/" + old);
        Db.exec("UPDATE users SET foto_profil = ? WHERE user_id = ?", name, s.get("user_id"));
        return Json.ok("message", "Foto profil diperbarui", "new_foto_url", AuthApi.photoUrl(req, name));
    }

    private static String imageExt(byte[] b) {
        if (b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) return "jpg";
        if (b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        return null;
    }

    /** user_id + old_password + new_password (the student's Akun tab). */
    static Object gantiPassword(Req req) {
        int userId = req.i("user_id", 0);
        String lama = req.p("old_password").trim();
        String baru = req.p("new_password").trim();
        if (lama.isEmpty() || baru.isEmpty()) return Json.err("Password lama dan baru wajib diisi");
        Map<String, Object> u = Db.row("SELECT password FROM users WHERE user_id = ?", userId);
        if (u == null) return Json.err("User tidak ditemukan");
        if (!lama.equals(u.get("password"))) return Json.err("Password lama salah");
        if (baru.length() < 6) return Json.err("Password baru minimal 6 karakter");
        Db.exec("UPDATE users SET password = ? WHERE user_id = ?", baru, userId);
        Db.exec("INSERT INTO log_aktivitas (user_id, tipe_aksi, modul, deskripsi) VALUES (?, 'ubah', 'Akun', 'Mengganti password')", userId);
        return Json.ok("message", "Password berhasil diubah");
    }

    /** The parent's home: the school, the children, and the chosen child's attendance today. */
    static Object ortu(Req req) {
        String nik = req.need("nik_ortu");
        String pilih = req.p("selected_nisn").trim();
        List<Map<String, Object>> anak = Db.rows("SELECT s.nisn, s.nama_lengkap, s.nama_panggilan, k.nama_kelas, u.foto_profil"
                + " FROM ortu_siswa os JOIN siswa s ON s.nisn = os.nisn JOIN users u ON u.user_id = s.user_id"
                + " LEFT JOIN kelas k ON k.kelas_id = s.kelas_id WHERE os.nik_ortu = ? ORDER BY os.id", nik);
        if (anak.isEmpty()) return Json.err("Data anak tidak ditemukan untuk akun ini");
        Map<String, Object> aktif = pilih.isEmpty() ? anak.get(0) : null;
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> a : anak) {
            if (a.get("nisn").equals(pilih)) aktif = a;
            Object panggilan = a.get("nama_panggilan") == null ? a.get("nama_lengkap") : a.get("nama_panggilan");
            list.add(Json.obj("nisn", a.get("nisn"), "nama_panggilan", panggilan, "foto_url", AuthApi.photoUrl(req, a.get("foto_profil"))));
        }
        if (aktif == null) return Json.err("Siswa tersebut bukan anak Anda");
        Map<String, Object> ab = Db.row("SELECT status, jam_masuk, jam_pulang FROM absensi_siswa WHERE nisn = ? AND tanggal = ?",
                aktif.get("nisn"), LocalDate.now());
        String status = ab == null ? "Belum Absen" : String.valueOf(ab.get("status"));
        String logo = Db.str("SELECT nilai FROM pengaturan_sekolah WHERE kunci = 'logo_sekolah'");
        return Json.ok("message", "Data dimuat",
                "nama_sekolah", Db.str("SELECT nilai FROM pengaturan_sekolah WHERE kunci = 'nama_sekolah'"),
                "logo_sekolah", req.url(logo),
                "active_child", Json.obj("nisn", aktif.get("nisn"), "nama", aktif.get("nama_lengkap"),
                        "kelas", aktif.get("nama_kelas") == null ? "-" : aktif.get("nama_kelas"),
                        "foto_url", AuthApi.photoUrl(req, aktif.get("foto_profil"))),
                "list_anak", list,
                "absensi", Json.obj("status", status, "warna", warna(status),
                        "jam_masuk", hhmm(ab == null ? null : ab.get("jam_masuk")),
                        "jam_pulang", hhmm(ab == null ? null : ab.get("jam_pulang"))));
    }

    private static String hhmm(Object t) { return t == null ? "-" : t.toString().substring(0, 5); }

    private static String warna(String status) {
        switch (status) {
            case "Hadir": return "#2E7D32";
            case "Terlambat": return "#EF6C00";
            case "Sakit": case "Izin": return "#1565C0";
            case "Alpa": case "Bolos": return "#C62828";
            case "Pulang Cepat": return "#6A1B9A";
            default: return "#757575";
        }
    }
}
