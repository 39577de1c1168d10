// Stand-in of the school's web API: login (api_login_native.php) and the online-status heartbeat (api_update_status.php).
package stub;

import java.util.Map;

final class AuthApi {
    private AuthApi() {}

    static void register(Router r) {
        r.post("/api/api_login_native.php", AuthApi::login);
        r.post("/api/api_update_status.php", AuthApi::updateStatus);
    }

    /** The full URL of a profile photo file name kept in users.foto_profil ("" when there is none). */
    static String photoUrl(Req req, Object fotoProfil) {
        String f = fotoProfil == null ? "" : fotoProfil.toString().trim();
        return f.isEmpty() ? "" : req.url("assets/user_photos/" + f);
    }

    /** MainActivity: username + password → the session fields it stores (nama, role_id, user_id, ...). */
    static Object login(Req req) {
        String username = req.p("username").trim();
        String password = req.p("password").trim();
        if (username.isEmpty() || password.isEmpty()) return Json.err("Username dan Password wajib diisi!");

        Map<String, Object> u = Db.row(
                "SELECT u.user_id, u.username, u.password, u.role_id, u.foto_profil, u.status_akun, p.nama_lengkap"
                        + " FROM users u JOIN v_pengguna p ON p.user_id = u.user_id WHERE u.username = ?", username);
        if (u == null || !password.equals(u.get("password"))) return Json.err("Username atau Password Salah");
        if (!"Aktif".equalsIgnoreCase(String.valueOf(u.get("status_akun"))))
            return Json.err("Akun Anda tidak aktif. Hubungi admin sekolah.");

        int userId = ((Number) u.get("user_id")).intValue();
        int role = ((Number) u.get("role_id")).intValue();
        String nama = String.valueOf(u.get("nama_lengkap"));

        // A teacher (or the principal / counselling teacher) is a homeroom teacher when a class names them;
        // a student gets their own class.
        boolean wali = false;
        String namaKelas = "";
        if (role >= 2 && role <= 4) {
            namaKelas = Db.str("SELECT nama_kelas FROM kelas WHERE nip_wali = ? ORDER BY tingkat, nama_kelas LIMIT 1", username);
            wali = !namaKelas.isEmpty();
        } else if (role == 5) {
            namaKelas = Db.str("SELECT k.nama_kelas FROM siswa s JOIN kelas k ON k.kelas_id = s.kelas_id WHERE s.nisn = ?",
                    username);
        }

        Db.exec("UPDATE users SET is_online = 1, last_seen = CURRENT_TIMESTAMP, last_login = CURRENT_TIMESTAMP"
                + " WHERE user_id = ?", userId);
        Db.exec("INSERT INTO log_aktivitas (user_id, tipe_aksi, modul, deskripsi) VALUES (?, 'login', 'Autentikasi', ?)",
                userId, nama + " masuk melalui aplikasi Android");

        return Json.ok(
                "message", "Login Berhasil",
                "user_id", userId,
                "username", u.get("username"),
                "nama", nama,
                "role_id", role,
                "foto_profil", photoUrl(req, u.get("foto_profil")),
                "is_wali_kelas", wali,
                "nama_kelas", namaKelas);
    }

    /** MyApplication's heartbeat: user_id + is_online (1 foreground, 0 background). The app ignores the answer. */
    static Object updateStatus(Req req) {
        int userId = req.i("user_id", 0);
        if (userId <= 0) return Json.err("user_id tidak valid");
        String flag = req.p("is_online").trim();
        if (!flag.equals("0") && !flag.equals("1")) return Json.err("is_online harus 0 atau 1");
        int online = Integer.parseInt(flag);
        int n = Db.exec("UPDATE users SET is_online = ?, last_seen = CURRENT_TIMESTAMP WHERE user_id = ?", online, userId);
        if (n == 0) return Json.err("User tidak ditemukan");
        return Json.ok("message", online == 1 ? "Status online tersimpan" : "Status offline tersimpan",
                "user_id", userId, "is_online", online);
    }
}
