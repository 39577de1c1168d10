-- Stand-in of the school's web API: the base schema of the shared school data (H2, MySQL mode, names in lower case).
-- Later files (40-<domain>.sql) add their own tables, rows and ALTER TABLE .. ADD COLUMN IF NOT EXISTS.
-- Conventions: dates DATE, times TIME, moments TIMESTAMP; a missing group/note is '' rather than NULL where noted.

-- School settings as key/value text: nama_sekolah, logo_sekolah, jam_masuk, jam_pulang, lat/lon, radius.
CREATE TABLE pengaturan_sekolah (
  kunci VARCHAR(60) PRIMARY KEY,
  nilai VARCHAR(500) NOT NULL
);

-- School years; exactly one row has is_aktif = 1 (use it, not today's date, for "the active semester").
CREATE TABLE tahun_ajaran (
  tahun_id INT AUTO_INCREMENT PRIMARY KEY,
  tahun_mulai INT NOT NULL,
  tahun_selesai INT NOT NULL,
  semester VARCHAR(10) NOT NULL,               -- 'Ganjil' | 'Genap'
  tanggal_mulai DATE NOT NULL,
  tanggal_selesai DATE NOT NULL,
  is_aktif TINYINT NOT NULL DEFAULT 0
);

-- Accounts. username = NIP (principal, teachers), NISN (students), NIK (parents), free text (admin).
-- role_id: 1 admin, 2 principal (kepsek), 3 teacher, 4 counselling teacher (BK), 5 student, 6 parent.
-- The display name lives in guru / siswa / ortu (nama_lengkap here only for accounts without one, e.g. admin);
-- read it through the view v_pengguna. foto_profil is a file name under the store's assets/user_photos/.
CREATE TABLE users (
  user_id INT AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(40) NOT NULL UNIQUE,
  password VARCHAR(100) NOT NULL,              -- plain text in this stand-in
  role_id INT NOT NULL,
  nama_lengkap VARCHAR(100),
  foto_profil VARCHAR(200),
  status_akun VARCHAR(10) NOT NULL DEFAULT 'Aktif',   -- 'Aktif' | 'Nonaktif'
  is_online TINYINT NOT NULL DEFAULT 0,
  last_seen TIMESTAMP,
  last_login TIMESTAMP
);

-- Teachers and the principal (and the counselling teacher).
CREATE TABLE guru (
  nip VARCHAR(30) PRIMARY KEY,
  user_id INT REFERENCES users(user_id),
  nuptk VARCHAR(30),
  nama_lengkap VARCHAR(100) NOT NULL,
  jenis_kelamin CHAR(1),                       -- 'L' | 'P'
  tempat_lahir VARCHAR(60),
  tanggal_lahir DATE,
  agama VARCHAR(20),
  alamat VARCHAR(300),
  nomor_telepon VARCHAR(30),
  email VARCHAR(100),
  pendidikan_terakhir VARCHAR(60),
  jurusan_perguruan_tinggi VARCHAR(100),
  jabatan VARCHAR(60),                         -- 'Kepala Sekolah', 'Guru Mata Pelajaran', 'Guru BK'
  pangkat_golongan VARCHAR(60),
  tmt_pengangkatan DATE,
  karpeg VARCHAR(30),
  npwp VARCHAR(30),
  status_akun VARCHAR(10) NOT NULL DEFAULT 'Aktif'    -- 'Aktif' | 'Nonaktif' (retired)
);

-- Classes; nip_wali is the homeroom teacher (wali kelas), NULL when none.
CREATE TABLE kelas (
  kelas_id INT AUTO_INCREMENT PRIMARY KEY,
  nama_kelas VARCHAR(30) NOT NULL UNIQUE,
  tingkat INT NOT NULL,                        -- 10 | 11 | 12
  nip_wali VARCHAR(30) REFERENCES guru(nip),
  ruang VARCHAR(30)
);

-- Students; kode_qr is the text of the student's card QR (a scan may carry it or the NISN).
CREATE TABLE siswa (
  nisn VARCHAR(20) PRIMARY KEY,
  user_id INT REFERENCES users(user_id),
  nis VARCHAR(20),
  kode_qr VARCHAR(60) UNIQUE,
  nama_lengkap VARCHAR(100) NOT NULL,
  nama_panggilan VARCHAR(40),
  jenis_kelamin CHAR(1),                       -- 'L' | 'P'
  tempat_lahir VARCHAR(60),
  tanggal_lahir DATE,
  agama VARCHAR(20),
  alamat VARCHAR(300),
  no_hp VARCHAR(30),
  email VARCHAR(100),
  kelas_id INT REFERENCES kelas(kelas_id),
  status_akun VARCHAR(10) NOT NULL DEFAULT 'Aktif'
);

-- Parents (login by NIK) and their children.
CREATE TABLE ortu (
  nik VARCHAR(20) PRIMARY KEY,
  user_id INT REFERENCES users(user_id),
  nama_lengkap VARCHAR(100) NOT NULL,
  pekerjaan VARCHAR(60),
  no_hp VARCHAR(30),
  alamat VARCHAR(300)
);

CREATE TABLE ortu_siswa (
  id INT AUTO_INCREMENT PRIMARY KEY,
  nik_ortu VARCHAR(20) NOT NULL REFERENCES ortu(nik),
  nisn VARCHAR(20) NOT NULL REFERENCES siswa(nisn),
  hubungan VARCHAR(20) NOT NULL DEFAULT 'Wali',        -- 'Ayah' | 'Ibu' | 'Wali'
  UNIQUE (nik_ortu, nisn)
);

-- Every account with its display name, whichever profile table holds it.
CREATE VIEW v_pengguna AS
SELECT u.user_id, u.username, u.role_id, u.foto_profil, u.status_akun, u.is_online, u.last_seen,
       COALESCE(g.nama_lengkap, s.nama_lengkap, o.nama_lengkap, u.nama_lengkap, u.username) AS nama_lengkap
FROM users u
LEFT JOIN guru g ON g.user_id = u.user_id
LEFT JOIN siswa s ON s.user_id = u.user_id
LEFT JOIN ortu o ON o.user_id = u.user_id;

-- Subjects.
CREATE TABLE mapel (
  mapel_id INT AUTO_INCREMENT PRIMARY KEY,
  kode_mapel VARCHAR(10) NOT NULL UNIQUE,
  nama_mapel VARCHAR(60) NOT NULL,
  kkm INT NOT NULL DEFAULT 75
);

-- Weekly timetable of a school year: one lesson of a class. hari 'Senin'..'Sabtu'; jam_ke the period label ('1-2').
CREATE TABLE jadwal (
  jadwal_id INT AUTO_INCREMENT PRIMARY KEY,
  tahun_id INT NOT NULL REFERENCES tahun_ajaran(tahun_id),
  kelas_id INT NOT NULL REFERENCES kelas(kelas_id),
  mapel_id INT NOT NULL REFERENCES mapel(mapel_id),
  nip_guru VARCHAR(30) NOT NULL REFERENCES guru(nip),
  hari VARCHAR(10) NOT NULL,
  jam_ke VARCHAR(10) NOT NULL,
  jam_mulai TIME NOT NULL,
  jam_selesai TIME NOT NULL,
  ruang VARCHAR(30)
);

-- Daily student attendance, one row per student and day.
-- status: the day's result 'Hadir' | 'Terlambat' | 'Sakit' | 'Izin' | 'Alpa' | 'Bolos' | 'Pulang Cepat'.
-- status_masuk 'Tepat Waktu' | 'Terlambat'; status_pulang 'Pulang' | 'Pulang Cepat' (NULL before leaving).
-- sumber: 'QR' | 'WAJAH' | 'MANUAL' | 'OFFLINE' | 'KEPSEK'.
CREATE TABLE absensi_siswa (
  absen_id INT AUTO_INCREMENT PRIMARY KEY,
  nisn VARCHAR(20) NOT NULL REFERENCES siswa(nisn),
  tanggal DATE NOT NULL,
  jam_masuk TIME,
  jam_pulang TIME,
  status VARCHAR(20) NOT NULL DEFAULT 'Hadir',
  status_masuk VARCHAR(20),
  status_pulang VARCHAR(20),
  keterangan VARCHAR(300) NOT NULL DEFAULT '',
  sumber VARCHAR(10) NOT NULL DEFAULT 'QR',
  nip_pencatat VARCHAR(30),
  foto_bukti VARCHAR(200),                     -- store path, e.g. assets/izin_pulang/x.jpg
  created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE (nisn, tanggal)
);

-- Teacher and principal attendance, one row per person and day (a multi-day leave is one row per day).
-- status 'Hadir' | 'Terlambat' | 'Izin' | 'Sakit' | 'Dinas Luar' | 'Alfa'; a row with jam_keluar set is finished.
-- foto_masuk / foto_keluar: file names under the store's assets/absensi_guru/.
CREATE TABLE absensi_guru (
  absen_id INT AUTO_INCREMENT PRIMARY KEY,
  nip VARCHAR(30) NOT NULL REFERENCES guru(nip),
  tanggal DATE NOT NULL,
  jam_masuk TIME,
  jam_keluar TIME,
  status VARCHAR(20) NOT NULL,
  keterangan VARCHAR(300) NOT NULL DEFAULT '',
  lat_masuk DOUBLE, lon_masuk DOUBLE, akurasi_masuk DOUBLE,
  foto_masuk VARCHAR(200),
  lat_keluar DOUBLE, lon_keluar DOUBLE, akurasi_keluar DOUBLE,
  foto_keluar VARCHAR(200),
  sumber VARCHAR(10) NOT NULL DEFAULT 'APP',   -- 'APP' | 'OFFLINE' | 'KEPSEK'
  created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE (nip, tanggal)
);

-- Teaching journal: one per lesson (jadwal row) and date.
CREATE TABLE jurnal (
  jurnal_id INT AUTO_INCREMENT PRIMARY KEY,
  jadwal_id INT NOT NULL REFERENCES jadwal(jadwal_id),
  nip VARCHAR(30) NOT NULL REFERENCES guru(nip),
  tanggal DATE NOT NULL,
  jam_input TIME NOT NULL,
  status_absensi VARCHAR(20) NOT NULL DEFAULT 'Hadir',  -- 'Hadir' | 'Sakit' | 'Izin' | 'Alfa'
  materi VARCHAR(500) NOT NULL,
  catatan VARCHAR(1000) NOT NULL DEFAULT '',
  lokasi VARCHAR(60) NOT NULL DEFAULT '',
  foto VARCHAR(200),                           -- store paths
  foto_2 VARCHAR(200),
  created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE (jadwal_id, tanggal)
);

-- Grades: one value per student, subject, school year and kind
-- (jenis_nilai 'Tugas 1'..'Tugas 5', 'UH 1'..'UH 5', 'UTS', 'UAS'); keterangan is the entry's shared note.
CREATE TABLE nilai (
  nilai_id INT AUTO_INCREMENT PRIMARY KEY,
  tahun_id INT NOT NULL REFERENCES tahun_ajaran(tahun_id),
  nisn VARCHAR(20) NOT NULL REFERENCES siswa(nisn),
  mapel_id INT NOT NULL REFERENCES mapel(mapel_id),
  kelas_id INT NOT NULL REFERENCES kelas(kelas_id),
  nip_guru VARCHAR(30) NOT NULL REFERENCES guru(nip),
  jenis_nilai VARCHAR(20) NOT NULL,
  nilai DECIMAL(5,2),
  keterangan VARCHAR(300) NOT NULL DEFAULT '',
  updated_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE (tahun_id, nisn, mapel_id, jenis_nilai)
);

-- Point catalogue (school rules): violations add points, good deeds take them off.
CREATE TABLE poin_master (
  poin_id INT AUTO_INCREMENT PRIMARY KEY,
  jenis VARCHAR(12) NOT NULL,                  -- 'pelanggaran' | 'kebaikan'
  kategori VARCHAR(60) NOT NULL,
  nama VARCHAR(200) NOT NULL,
  poin INT NOT NULL,
  aktif TINYINT NOT NULL DEFAULT 1
);

-- Points recorded for a student; poin and jenis are copied from the catalogue when recorded.
CREATE TABLE poin_siswa (
  id INT AUTO_INCREMENT PRIMARY KEY,
  nisn VARCHAR(20) NOT NULL REFERENCES siswa(nisn),
  poin_id INT REFERENCES poin_master(poin_id),          -- NULL for a system entry (e.g. a streak reward)
  tahun_id INT NOT NULL REFERENCES tahun_ajaran(tahun_id),
  tanggal DATE NOT NULL,
  jam_catat TIME NOT NULL,
  jenis VARCHAR(12) NOT NULL,                  -- 'pelanggaran' | 'kebaikan'
  poin INT NOT NULL,
  keterangan VARCHAR(500) NOT NULL DEFAULT '',
  nip_pencatat VARCHAR(30) REFERENCES guru(nip),
  created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- Counselling follow-up actions (catalogue, grouped) and the actions taken.
CREATE TABLE jenis_tindakan (
  tindak_id INT AUTO_INCREMENT PRIMARY KEY,
  group_name VARCHAR(60) NOT NULL,
  keterangan_tindakan VARCHAR(200) NOT NULL,
  poin_min INT NOT NULL DEFAULT 0
);

CREATE TABLE tindak_lanjut (
  id INT AUTO_INCREMENT PRIMARY KEY,
  nisn VARCHAR(20) NOT NULL REFERENCES siswa(nisn),
  tindak_id INT NOT NULL REFERENCES jenis_tindakan(tindak_id),
  tahun_id INT NOT NULL REFERENCES tahun_ajaran(tahun_id),
  tanggal DATE NOT NULL,
  poin_saat_tindakan INT NOT NULL DEFAULT 0,
  keterangan_tambahan VARCHAR(500) NOT NULL DEFAULT '',
  nip_pencatat VARCHAR(30) REFERENCES guru(nip),
  created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- Suggestions from students and parents; read separately by the counselling teachers and the principal.
CREATE TABLE saran (
  saran_id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL REFERENCES users(user_id),
  pengirim_role VARCHAR(10) NOT NULL,          -- 'siswa' | 'ortu'
  kategori VARCHAR(60) NOT NULL,
  isi_saran VARCHAR(1000) NOT NULL,
  dibaca_bk TINYINT NOT NULL DEFAULT 0,
  dibaca_kepsek TINYINT NOT NULL DEFAULT 0,
  created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- Announcements; lampiran is a store path ('' for none).
CREATE TABLE pengumuman (
  id INT AUTO_INCREMENT PRIMARY KEY,
  judul VARCHAR(200) NOT NULL,
  isi VARCHAR(4000) NOT NULL,
  tanggal DATE NOT NULL,
  kategori VARCHAR(40) NOT NULL,               -- 'Akademik' | 'Kegiatan Siswa' | 'Penting' | ...
  user_id INT REFERENCES users(user_id),       -- the author
  lampiran VARCHAR(200) NOT NULL DEFAULT ''
);

-- Extracurricular clubs. nama_kelompok is '' for a club without groups.
CREATE TABLE ekskul (
  ekskul_id INT AUTO_INCREMENT PRIMARY KEY,
  nama_ekskul VARCHAR(60) NOT NULL,
  deskripsi VARCHAR(500) NOT NULL DEFAULT '',
  metode_absensi VARCHAR(10) NOT NULL DEFAULT 'MANUAL'  -- 'SCAN' | 'MANUAL'
);

CREATE TABLE pembina_ekskul (
  id INT AUTO_INCREMENT PRIMARY KEY,
  ekskul_id INT NOT NULL REFERENCES ekskul(ekskul_id),
  nip VARCHAR(30) NOT NULL REFERENCES guru(nip),
  peran VARCHAR(30) NOT NULL,                  -- 'Koordinator' | 'Pembina' | 'Pelatih'
  nama_kelompok VARCHAR(40) NOT NULL DEFAULT ''
);

CREATE TABLE anggota_ekskul (
  anggota_id INT AUTO_INCREMENT PRIMARY KEY,
  ekskul_id INT NOT NULL REFERENCES ekskul(ekskul_id),
  nisn VARCHAR(20) NOT NULL REFERENCES siswa(nisn),
  nama_kelompok VARCHAR(40) NOT NULL DEFAULT '',
  status_anggota VARCHAR(10) NOT NULL DEFAULT 'Aktif',  -- 'Aktif' | 'Nonaktif'
  UNIQUE (ekskul_id, nisn)
);

-- One club meeting (session); status 'Berlangsung' while attendance is open, then 'Selesai'.
CREATE TABLE kegiatan_ekskul (
  kegiatan_id INT AUTO_INCREMENT PRIMARY KEY,
  ekskul_id INT NOT NULL REFERENCES ekskul(ekskul_id),
  nama_kelompok VARCHAR(40) NOT NULL DEFAULT '',
  nip VARCHAR(30) NOT NULL REFERENCES guru(nip),
  tanggal DATE NOT NULL,
  jam_mulai TIME NOT NULL,
  jam_selesai TIME NOT NULL,
  materi VARCHAR(300) NOT NULL,
  lokasi VARCHAR(100) NOT NULL DEFAULT '',
  status VARCHAR(12) NOT NULL DEFAULT 'Berlangsung',
  created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- Attendance of a member at a meeting: 'Hadir' | 'Sakit' | 'Izin' | 'Alpa'.
CREATE TABLE absen_ekskul (
  id INT AUTO_INCREMENT PRIMARY KEY,
  kegiatan_id INT NOT NULL REFERENCES kegiatan_ekskul(kegiatan_id),
  nisn VARCHAR(20) NOT NULL REFERENCES siswa(nisn),
  status_kehadiran VARCHAR(10) NOT NULL,
  keterangan VARCHAR(300) NOT NULL DEFAULT '',
  waktu TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  nip_pencatat VARCHAR(30),
  UNIQUE (kegiatan_id, nisn)
);

-- Activity log shown to the principal. tipe_aksi 'login' | 'logout' | 'tambah' | 'ubah' | 'hapus'.
CREATE TABLE log_aktivitas (
  log_id INT AUTO_INCREMENT PRIMARY KEY,
  user_id INT REFERENCES users(user_id),       -- NULL = Sistem
  tipe_aksi VARCHAR(10) NOT NULL,
  modul VARCHAR(60) NOT NULL,
  deskripsi VARCHAR(500) NOT NULL,
  waktu TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);
