-- Stand-in of the school's web API: the summative exam (rooms, sessions, supervisors, participants, committee, room reports).
CREATE TABLE ujian (
  ujian_id INT PRIMARY KEY,
  nama_ujian VARCHAR(100) NOT NULL,
  tahun_id INT REFERENCES tahun_ajaran(tahun_id),
  nomor_sk VARCHAR(60),
  target_kelas VARCHAR(10) NOT NULL DEFAULT '',       -- '' every class, else a tingkat ('12')
  is_aktif BOOLEAN NOT NULL DEFAULT FALSE,
  denah_ditetapkan BOOLEAN NOT NULL DEFAULT FALSE     -- the committee has published the room map
);
CREATE TABLE ujian_ruang (
  ruang_id INT PRIMARY KEY,
  ujian_id INT NOT NULL REFERENCES ujian(ujian_id),
  nama_ruangan VARCHAR(40) NOT NULL,
  kapasitas INT NOT NULL
);
CREATE TABLE ujian_peserta (
  ujian_id INT NOT NULL REFERENCES ujian(ujian_id),
  ruang_id INT NOT NULL REFERENCES ujian_ruang(ruang_id),
  nisn VARCHAR(20) NOT NULL REFERENCES siswa(nisn),
  nomor_urut INT NOT NULL,
  nama_moving VARCHAR(40) NOT NULL DEFAULT '',
  PRIMARY KEY (ujian_id, nisn)
);
CREATE TABLE ujian_jadwal (
  jadwal_id INT PRIMARY KEY,
  ujian_id INT NOT NULL REFERENCES ujian(ujian_id),
  tanggal DATE NOT NULL,
  sesi INT NOT NULL,
  jam_mulai TIME NOT NULL,
  jam_selesai TIME NOT NULL,
  mapel_ids VARCHAR(60) NOT NULL                      -- the session's subjects, comma-separated mapel_id
);
CREATE TABLE ujian_pengawas (
  jadwal_id INT NOT NULL REFERENCES ujian_jadwal(jadwal_id),
  ruang_id INT NOT NULL REFERENCES ujian_ruang(ruang_id),
  nip VARCHAR(30) NOT NULL REFERENCES guru(nip),
  PRIMARY KEY (jadwal_id, ruang_id, nip)
);
CREATE TABLE ujian_panitia (
  ujian_id INT NOT NULL REFERENCES ujian(ujian_id),
  nip VARCHAR(30) NOT NULL REFERENCES guru(nip),
  jabatan VARCHAR(60) NOT NULL,
  urutan INT NOT NULL,
  PRIMARY KEY (ujian_id, nip)
);
CREATE TABLE berita_acara (
  jadwal_id INT NOT NULL REFERENCES ujian_jadwal(jadwal_id),
  ruang_id INT NOT NULL REFERENCES ujian_ruang(ruang_id),
  jumlah_hadir INT NOT NULL,
  jumlah_tidak_hadir INT NOT NULL,
  daftar_tidak_hadir VARCHAR(500) NOT NULL DEFAULT '',
  catatan_kejadian VARCHAR(1000) NOT NULL DEFAULT '',
  nip_pengisi VARCHAR(30) NOT NULL REFERENCES guru(nip),
  waktu_simpan TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (jadwal_id, ruang_id)
);

INSERT INTO ujian (ujian_id, nama_ujian, tahun_id, nomor_sk, target_kelas, is_aktif, denah_ditetapkan) VALUES
 (1, 'Sumatif Akhir Semester Ganjil', 2, '421.3/045/SMAN1-WBL/2026', '', TRUE, TRUE);

INSERT INTO ujian_ruang (ruang_id, ujian_id, nama_ruangan, kapasitas) VALUES
 (1, 1, 'Ruang 01', 4),
 (2, 1, 'Ruang 02', 4);

INSERT INTO ujian_peserta (ujian_id, ruang_id, nisn, nomor_urut, nama_moving) VALUES
 (1, 1, '0081234561', 1, ''),
 (1, 1, '0071234564', 2, 'Moving IPA'),
 (1, 1, '0081234562', 3, ''),
 (1, 2, '0081234563', 1, '');

-- today's two sessions and tomorrow's one
INSERT INTO ujian_jadwal (jadwal_id, ujian_id, tanggal, sesi, jam_mulai, jam_selesai, mapel_ids) VALUES
 (1, 1, CURRENT_DATE, 1, TIME '07:30:00', TIME '09:30:00', '1'),
 (2, 1, CURRENT_DATE, 2, TIME '10:00:00', TIME '12:00:00', '2,3'),
 (3, 1, DATEADD('DAY', 1, CURRENT_DATE), 1, TIME '07:30:00', TIME '09:30:00', '4');

INSERT INTO ujian_pengawas (jadwal_id, ruang_id, nip) VALUES
 (1, 1, '198503142010012001'),
 (2, 2, '198503142010012001'),
 (1, 2, '198807222014031002'),
 (3, 1, '198807222014031002');

INSERT INTO ujian_panitia (ujian_id, nip, jabatan, urutan) VALUES
 (1, '196805121990031004', 'Penanggung Jawab', 1),
 (1, '198807222014031002', 'Ketua Panitia', 2),
 (1, '198503142010012001', 'Sekretaris', 3);
