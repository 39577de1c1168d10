-- Stand-in of the school's web API: points, counselling and homeroom recaps: mentors (guru wali), recorded points,
-- follow-ups, suggestions and a club meeting of this week (dated from CURRENT_DATE). Daily class attendance
-- (absensi_siswa, unique per student and day) is left to the attendance seeds; the recap counts whatever is there.

-- Guru wali (mentor teacher): the students a teacher mentors, across classes (GuruWaliPoinActivity).
CREATE TABLE IF NOT EXISTS guru_wali_siswa (
  id INT AUTO_INCREMENT PRIMARY KEY,
  nip VARCHAR(30) NOT NULL REFERENCES guru(nip),
  nisn VARCHAR(20) NOT NULL REFERENCES siswa(nisn),
  UNIQUE (nip, nisn)
);

INSERT INTO guru_wali_siswa (nip, nisn) VALUES
 ('198503142010012001', '0081234562'),
 ('198503142010012001', '0071234565'),
 ('198503142010012001', '0061234566'),
 ('198807222014031002', '0081234563');

-- Points of the active school year. Net points: Rizky 20, Aisyah -20, Ilham 60, Dinda 5.
INSERT INTO poin_siswa (nisn, poin_id, tahun_id, tanggal, jam_catat, jenis, poin, keterangan, nip_pencatat)
SELECT v.nisn, v.poin_id, t.tahun_id, DATEADD('DAY', v.hari, CURRENT_DATE), v.jam, m.jenis, m.poin, v.ket, v.nip
FROM (VALUES
  ('0081234563', 1, -20, TIME '07:40:00', '', '198503142010012001'),
  ('0081234563', 3, -15, TIME '10:05:00', 'Tidak masuk jam ke-3 dan ke-4', '198807222014031002'),
  ('0081234563', 11, -10, TIME '08:00:00', '', '198709182011012005'),
  ('0081234562', 9, -12, TIME '09:30:00', 'Lomba cerdas cermat', '198503142010012001'),
  ('0071234565', 7, -30, TIME '12:15:00', 'Di belakang kantin', '198709182011012005'),
  ('0071234565', 2, -3, TIME '07:20:00', '', '198807222014031002'),
  ('0061234566', 4, -8, TIME '07:10:00', '', '199002102019032003')
) AS v(nisn, poin_id, hari, jam, ket, nip)
JOIN poin_master m ON m.poin_id = v.poin_id
CROSS JOIN (SELECT tahun_id FROM tahun_ajaran WHERE is_aktif = 1) t;

INSERT INTO tindak_lanjut (nisn, tindak_id, tahun_id, tanggal, poin_saat_tindakan, keterangan_tambahan, nip_pencatat)
SELECT '0071234565', 3, tahun_id, DATEADD('DAY', -2, CURRENT_DATE), 60, 'Orang tua hadir ke sekolah', '198709182011012005'
FROM tahun_ajaran WHERE is_aktif = 1;

INSERT INTO saran (user_id, pengirim_role, kategori, isi_saran, dibaca_bk, dibaca_kepsek, created_at) VALUES
 (9, 'siswa', 'Fasilitas', 'Mohon kipas angin di kelas X-1 diperbaiki.', 0, 0, DATEADD('HOUR', -20, CURRENT_TIMESTAMP)),
 (14, 'ortu', 'Akademik', 'Mohon jadwal ujian diumumkan lebih awal.', 1, 0, DATEADD('DAY', -3, CURRENT_TIMESTAMP));

-- This week's Monday meeting of Pramuka (Putra) with its attendance.
INSERT INTO kegiatan_ekskul (ekskul_id, nama_kelompok, nip, tanggal, jam_mulai, jam_selesai, materi, lokasi, status)
VALUES (1, 'Putra', '199105052020121004', DATEADD('DAY', 1 - ISO_DAY_OF_WEEK(CURRENT_DATE), CURRENT_DATE),
        TIME '15:30:00', TIME '17:00:00', 'Tali temali', 'Lapangan', 'Selesai');

INSERT INTO absen_ekskul (kegiatan_id, nisn, status_kehadiran)
SELECT k.kegiatan_id, v.nisn, v.st
FROM (VALUES ('0081234561', 'Hadir'), ('0081234563', 'Izin'), ('0071234565', 'Hadir')) AS v(nisn, st)
CROSS JOIN (SELECT MAX(kegiatan_id) AS kegiatan_id FROM kegiatan_ekskul WHERE materi = 'Tali temali') k;
