// Stand-in of the school's web API: the duty desk's daily exceptions, exit and early-leave permits, daily recap and guest book.
package stub;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PermitApi {
    private PermitApi() {}

    static final String REKAP = "/api/guru/api_piket_rekap.php";
    static final String PIKET = "/api/guru/api_absensi_siswa_piket.php";
    static final String IZIN_KELUAR = "/api/guru/api_izin_keluar.php";
    static final String MONITORING_KEPSEK = "/api/kepsek/api_monitoring_izin.php";
    static final String BUKU_TAMU = "/api/guru/api_buku_tamu.php";

    static void register(Router r) {
        r.post(REKAP, "get_kelas", PermitApi::kelas);
        r.post(PIKET, "submit_pulang_cepat", PermitApi::pulangCepat);
        r.post(PIKET, "simpan_pengecualian", PermitApi::pengecualian);
        r.post(IZIN_KELUAR, "get_today_list", PermitApi::izinList);
        r.post(IZIN_KELUAR, "submit_izin", PermitApi::izinKeluar);
        r.post(IZIN_KELUAR, "tandai_kembali", PermitApi::izinKembali);
        r.post(MONITORING_KEPSEK, "get_today_list", PermitApi::izinList);
        r.any(BUKU_TAMU, PermitApi::bukuTamu);
    }

    // ---------------------------------------------------------------- helpers

    private static LocalDate date(Req req, String name) {
        String v = req.p(name).trim();
        if (v.isEmpty()) return LocalDate.now();
        try {
            return LocalDate.parse(v);
        } catch (DateTimeParseException e) {
            throw new ApiError("Format tanggal harus yyyy-MM-dd");
        }
    }

    private static LocalTime now() { return LocalTime.now().truncatedTo(ChronoUnit.SECONDS); }

    private static String hm(Object time) { return time == null ? "-" : time.toString().substring(0, 5); }

    /** The student named by NISN or card code, with the class name; an error answer when there is none. */
    private static Map<String, Object> siswa(String nisnOrQr) {
        Map<String, Object> s = Db.row("SELECT s.nisn, s.nama_lengkap, COALESCE(k.nama_kelas, '-') AS nama_kelas FROM siswa s"
                + " LEFT JOIN kelas k ON k.kelas_id = s.kelas_id WHERE s.nisn = ? OR s.kode_qr = ?", nisnOrQr, nisnOrQr);
        if (s == null) throw new ApiError("Siswa tidak ditemukan");
        return s;
    }

    /** The duty teacher of the session (nip); an error answer when it is missing or unknown. */
    private static String guru(Req req) {
        String nip = req.p("nip").trim();
        if (nip.isEmpty() || Db.row("SELECT nip FROM guru WHERE nip = ?", nip) == null)
            throw new ApiError("Sesi guru tidak valid, silakan login ulang");
        return nip;
    }

    private static Map<String, Object> absenHariIni(String nisn) {
        return Db.row("SELECT absen_id, jam_masuk, jam_pulang, status FROM absensi_siswa WHERE nisn = ? AND tanggal = ?",
                nisn, LocalDate.now());
    }

    private static final Set<String> TIDAK_HADIR = Set.of("Sakit", "Izin", "Alpa");

    // ---------------------------------------------------------------- recap (RekapAbsensiPiketActivity)

    /** The class filter: every class, lowest grade first. */
    static Object kelas(Req req) {
        return Json.ok("data", Db.rows("SELECT kelas_id, nama_kelas FROM kelas ORDER BY tingkat, nama_kelas"));
    }

    // ---------------------------------------------------------------- early leave (IzinPulangCepatActivity)

    /** nisn, keterangan, foto_bukti (Base64 JPEG or ""), nip, user_id: the student leaves now with the duty teacher's permit. */
    static Object pulangCepat(Req req) {
        Map<String, Object> s = siswa(req.need("nisn"));
        String ket = req.p("keterangan").trim();
        if (ket.isEmpty()) return Json.err("Alasan pulang wajib diisi!");
        String nip = guru(req);
        String nisn = (String) s.get("nisn");
        Map<String, Object> a = absenHariIni(nisn);
        if (a != null && a.get("jam_pulang") != null)
            return Json.err(s.get("nama_lengkap") + " sudah tercatat pulang pukul " + hm(a.get("jam_pulang")));
        if (a != null && TIDAK_HADIR.contains(a.get("status")))
            return Json.err(s.get("nama_lengkap") + " tercatat " + a.get("status") + " hari ini");
        String foto = null;
        String b64 = req.p("foto_bukti").trim();
        if (!b64.isEmpty())
            foto = Store.saveBase64("assets/izin_pulang/" + Store.newName("IZIN_" + nisn, "jpg"), b64);
        LocalTime jam = now();
        if (a == null)
            Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, jam_pulang, status, status_pulang, keterangan, sumber,"
                    + " nip_pencatat, foto_bukti) VALUES (?, ?, ?, 'Pulang Cepat', 'Pulang Cepat', ?, 'MANUAL', ?, ?)",
                    nisn, LocalDate.now(), jam, ket, nip, foto);
        else
            Db.exec("UPDATE absensi_siswa SET jam_pulang = ?, status = 'Pulang Cepat', status_pulang = 'Pulang Cepat',"
                    + " keterangan = ?, nip_pencatat = ?, foto_bukti = ? WHERE absen_id = ?", jam, ket, nip, foto, a.get("absen_id"));
        return Json.ok("message", "Izin pulang cepat " + s.get("nama_lengkap") + " tersimpan (" + hm(jam) + ")");
    }

    // ---------------------------------------------------------------- daily exceptions (InputPengecualianSiswaActivity)

    /** nisn, status (Sakit | Izin | Alpa), keterangan, nip, user_id: today's result for a student who has not come in. */
    static Object pengecualian(Req req) {
        Map<String, Object> s = siswa(req.need("nisn"));
        String status = req.p("status").trim();
        if (!TIDAK_HADIR.contains(status)) return Json.err("Status harus Sakit, Izin atau Alpa");
        String ket = req.p("keterangan").trim();
        if (ket.isEmpty()) return Json.err("Keterangan wajib diisi!");
        String nip = guru(req);
        String nisn = (String) s.get("nisn");
        Map<String, Object> a = absenHariIni(nisn);
        if (a != null && (a.get("jam_masuk") != null || a.get("jam_pulang") != null))
            return Json.err(s.get("nama_lengkap") + " sudah tercatat " + a.get("status") + " hari ini");
        if (a == null)
            Db.exec("INSERT INTO absensi_siswa (nisn, tanggal, status, keterangan, sumber, nip_pencatat)"
                    + " VALUES (?, ?, ?, ?, 'MANUAL', ?)", nisn, LocalDate.now(), status, ket, nip);
        else
            Db.exec("UPDATE absensi_siswa SET status = ?, keterangan = ?, nip_pencatat = ? WHERE absen_id = ?",
                    status, ket, nip, a.get("absen_id"));
        return Json.ok("message", s.get("nama_lengkap") + " dicatat " + status + " hari ini");
    }

    // ---------------------------------------------------------------- exit permits (IzinKeluarSiswa, MonitoringIzin*)

    /** tanggal: that day's exit permits, the latest first; {"status":"empty"} when there are none. */
    static Object izinList(Req req) {
        List<Map<String, Object>> rows = Db.rows("SELECT i.izin_id, i.nisn, s.nama_lengkap AS nama_siswa,"
                + " COALESCE(k.nama_kelas, '-') AS nama_kelas, i.jam_keluar, i.jam_kembali, i.alasan, g.nama_lengkap AS nama_guru,"
                + " i.status FROM izin_keluar i JOIN siswa s ON s.nisn = i.nisn LEFT JOIN kelas k ON k.kelas_id = s.kelas_id"
                + " JOIN guru g ON g.nip = i.nip_guru WHERE i.tanggal = ? ORDER BY i.jam_keluar DESC, i.izin_id DESC",
                date(req, "tanggal"));
        if (rows.isEmpty()) return Json.obj("status", "empty", "message", "Tidak ada izin keluar pada tanggal ini", "data", rows);
        return Json.ok("data", rows);
    }

    /** nisn, alasan, nip, user_id: the student goes out now; refused while already out, gone home or absent today. */
    static Object izinKeluar(Req req) {
        Map<String, Object> s = siswa(req.need("nisn"));
        String alasan = req.p("alasan").trim();
        if (alasan.isEmpty()) return Json.err("Alasan keluar wajib diisi!");
        String nip = guru(req);
        String nisn = (String) s.get("nisn");
        Object keluar = Db.val("SELECT jam_keluar FROM izin_keluar WHERE nisn = ? AND tanggal = ? AND status = 'Di Luar'",
                nisn, LocalDate.now());
        if (keluar != null) return Json.err(s.get("nama_lengkap") + " masih di luar sejak " + hm(keluar));
        Map<String, Object> a = absenHariIni(nisn);
        if (a != null && a.get("jam_pulang") != null)
            return Json.err(s.get("nama_lengkap") + " sudah pulang pukul " + hm(a.get("jam_pulang")));
        if (a != null && TIDAK_HADIR.contains(a.get("status")))
            return Json.err(s.get("nama_lengkap") + " tercatat " + a.get("status") + " hari ini");
        LocalTime jam = now();
        Db.exec("INSERT INTO izin_keluar (nisn, tanggal, jam_keluar, alasan, nip_guru, status) VALUES (?, ?, ?, ?, ?, 'Di Luar')",
                nisn, LocalDate.now(), jam, alasan, nip);
        return Json.ok("message", "Izin keluar " + s.get("nama_lengkap") + " tercatat pukul " + hm(jam));
    }

    /** nisn, nip: marks today's open exit permit of the student as returned now. */
    static Object izinKembali(Req req) {
        Map<String, Object> s = siswa(req.need("nisn"));
        String nip = guru(req);
        Object id = Db.val("SELECT izin_id FROM izin_keluar WHERE nisn = ? AND tanggal = ? AND status = 'Di Luar'",
                s.get("nisn"), LocalDate.now());
        if (id == null) return Json.err(s.get("nama_lengkap") + " tidak sedang izin keluar");
        LocalTime jam = now();
        Db.exec("UPDATE izin_keluar SET jam_kembali = ?, nip_penerima = ?, status = 'Kembali' WHERE izin_id = ?", jam, nip, id);
        return Json.ok("message", s.get("nama_lengkap") + " sudah kembali pukul " + hm(jam));
    }

    // ---------------------------------------------------------------- guest book (BukuTamuPiketActivity)

    private static final String TAMU = "SELECT CONCAT('umum-', tamu_id) AS id_gabung, 'umum' AS kategori, tahun_id, tanggal,"
            + " jam_datang, nama_lengkap, asal, bertemu_dengan, keperluan, status FROM tamu_umum"
            + " UNION ALL SELECT CONCAT('khusus-', tamu_id), 'khusus', tahun_id, tanggal, jam_datang, nama_lengkap, asal,"
            + " bertemu_dengan, keperluan, status FROM tamu_khusus";

    /** action=get_tahun_ajaran | get_tamu (GET) and update_status (POST). */
    static Object bukuTamu(Req req) {
        switch (req.p("action").trim()) {
            case "get_tahun_ajaran":
                return Json.ok("data", Db.rows("SELECT tahun_id, tahun_mulai, tahun_selesai, semester, is_aktif FROM tahun_ajaran"
                        + " ORDER BY tahun_mulai, semester DESC"));
            case "get_tamu":
                return tamuList(req);
            case "update_status":
                return tamuStatus(req);
            default:
                return Json.err("Aksi tidak dikenal");
        }
    }

    /** tanggal (yyyy-MM-dd or "semua"), kategori (semua | umum | khusus), tahun_id ("" = every year). */
    private static Object tamuList(Req req) {
        StringBuilder sql = new StringBuilder("SELECT id_gabung, kategori, nama_lengkap, asal, bertemu_dengan, keperluan, status,"
                + " jam_datang, tanggal FROM (" + TAMU + ") t WHERE 1 = 1");
        List<Object> args = new java.util.ArrayList<>();
        String tanggal = req.p("tanggal").trim();
        if (!tanggal.equals("semua")) {
            sql.append(" AND tanggal = ?");
            args.add(date(req, "tanggal"));
        }
        String kategori = req.p("kategori", "semua").trim();
        if (kategori.equals("umum") || kategori.equals("khusus")) {
            sql.append(" AND kategori = ?");
            args.add(kategori);
        } else if (!kategori.equals("semua") && !kategori.isEmpty()) return Json.err("Kategori tidak dikenal");
        String tahun = req.p("tahun_id").trim();
        if (!tahun.isEmpty()) {
            sql.append(" AND tahun_id = ?");
            args.add(req.i("tahun_id", -1));
        }
        sql.append(" ORDER BY tanggal DESC, jam_datang DESC");
        return Json.ok("data", Db.rows(sql.toString(), args.toArray()));
    }

    /** id_gabung, status: Menunggu -> Bertemu -> Selesai, one step at a time. */
    private static Object tamuStatus(Req req) {
        String id = req.need("id_gabung");
        String status = req.p("status").trim();
        String[] parts = id.split("-", 2);
        String table = parts[0].equals("umum") ? "tamu_umum" : parts[0].equals("khusus") ? "tamu_khusus" : null;
        int tamuId;
        try {
            tamuId = Integer.parseInt(parts.length == 2 ? parts[1] : "");
        } catch (NumberFormatException e) {
            tamuId = -1;
        }
        Object now = table == null ? null : Db.val("SELECT status FROM " + table + " WHERE tamu_id = ?", tamuId);
        if (now == null) return Json.err("Data tamu tidak ditemukan");
        String from = status.equals("Bertemu") ? "Menunggu" : status.equals("Selesai") ? "Bertemu" : null;
        if (from == null) return Json.err("Status harus Bertemu atau Selesai");
        if (!from.equals(now)) return Json.err("Status tamu saat ini " + now + ", tidak bisa menjadi " + status);
        String col = status.equals("Bertemu") ? "jam_bertemu" : "jam_selesai";
        Db.exec("UPDATE " + table + " SET status = ?, " + col + " = ? WHERE tamu_id = ?", status, now(), tamuId);
        return Json.ok("message", "Status tamu menjadi " + status);
    }
}
