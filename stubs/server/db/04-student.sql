-- Stand-in of the school's web API: seed rows of the student's and parent's screens (attendance, points, grades, club meetings).
-- Dates are relative to CURRENT_DATE; INSERT IGNORE leaves a row another file made for the same student and day.

-- Attendance history of Ahmad (0081234561, X-1) and Putri (0071234564, XI-1).
INSERT IGNORE INTO absensi_siswa (nisn, tanggal, jam_masuk, jam_pulang, status, status_masuk, status_pulang, keterangan, sumber) VALUES
 ('0081234561', DATEADD('DAY', -9, CURRENT_DATE), TIME '07:05:00', TIME '14:05:00', 'Hadir', 'Tepat Waktu', 'Pulang', '', 'QR'),
 ('0081234561', DATEADD('DAY', -10, CURRENT_DATE), TIME '07:32:00', TIME '14:02:00', 'Terlambat', 'Terlambat', 'Pulang', '', 'QR'),
 ('0081234561', DATEADD('DAY', -11, CURRENT_DATE), NULL, NULL, 'Sakit', NULL, NULL, 'Demam, surat dokter', 'MANUAL'),
 ('0081234561', DATEADD('DAY', -12, CURRENT_DATE), TIME '07:00:00', TIME '12:30:00', 'Pulang Cepat', 'Tepat Waktu', 'Pulang Cepat', 'Dijemput orang tua', 'WAJAH'),
 ('0081234561', DATEADD('DAY', -13, CURRENT_DATE), NULL, NULL, 'Izin', NULL, NULL, 'Acara keluarga', 'MANUAL'),
 ('0071234564', DATEADD('DAY', -9, CURRENT_DATE), TIME '07:10:00', TIME '14:00:00', 'Hadir', 'Tepat Waktu', 'Pulang', '', 'QR'),
 ('0071234564', DATEADD('DAY', -10, CURRENT_DATE), NULL, NULL, 'Alpa', NULL, NULL, 'Tanpa keterangan', 'MANUAL');

-- Points of the active year (tahun_id 2) and one of the past year, which the screens leave out.
INSERT INTO poin_siswa (nisn, poin_id, tahun_id, tanggal, jam_catat, jenis, poin, keterangan, nip_pencatat) VALUES
 ('0081234561', 1, 2, DATEADD('DAY', -20, CURRENT_DATE), TIME '07:40:00', 'pelanggaran', 5, 'Datang pukul 07.40', '198503142010012001'),
 ('0081234561', 4, 2, DATEADD('DAY', -20, CURRENT_DATE), TIME '09:10:00', 'pelanggaran', 5, 'Tidak memakai dasi', '198807222014031002'),
 ('0081234561', 11, 2, DATEADD('DAY', -15, CURRENT_DATE), TIME '10:00:00', 'kebaikan', 5, 'Pembaca doa upacara', '198503142010012001'),
 ('0081234561', 2, 1, DATE '2026-03-02', TIME '07:30:00', 'pelanggaran', 10, 'Tahun lalu', '198503142010012001'),
 ('0071234564', 9, 2, DATEADD('DAY', -18, CURRENT_DATE), TIME '11:00:00', 'kebaikan', 20, 'Juara 1 lomba pidato', '198709182011012005');

-- Grades of the active year; the past year's UTS is left out by the screens.
INSERT IGNORE INTO nilai (tahun_id, nisn, mapel_id, kelas_id, nip_guru, jenis_nilai, nilai) VALUES
 (2, '0081234561', 1, 1, '198503142010012001', 'Tugas 1', 80),
 (2, '0081234561', 1, 1, '198503142010012001', 'Tugas 2', 90),
 (2, '0081234561', 1, 1, '198503142010012001', 'Tugas 3', 85),
 (2, '0081234561', 1, 1, '198503142010012001', 'UH 1', 78),
 (2, '0081234561', 1, 1, '198503142010012001', 'UH 2', 88),
 (2, '0081234561', 1, 1, '198503142010012001', 'UTS', 82),
 (2, '0081234561', 1, 1, '198503142010012001', 'UAS', 86),
 (2, '0081234561', 4, 1, '198807222014031002', 'Tugas 1', 70),
 (2, '0081234561', 4, 1, '198807222014031002', 'UH 1', 65.5),
 (1, '0081234561', 1, 1, '198503142010012001', 'UTS', 60),
 (2, '0071234564', 1, 2, '198503142010012001', 'Tugas 1', 88),
 (2, '0071234564', 1, 2, '198503142010012001', 'UTS', 90);

-- Club meetings and the members' attendance (looked up by their topic, since ids are made by the database).
INSERT INTO kegiatan_ekskul (ekskul_id, nama_kelompok, nip, tanggal, jam_mulai, jam_selesai, materi, lokasi, status) VALUES
 (1, 'Putra', '199105052020121004', DATEADD('DAY', -14, CURRENT_DATE), TIME '15:00:00', TIME '17:00:00', 'Tali temali dasar', 'Lapangan', 'Selesai'),
 (1, 'Putra', '199105052020121004', DATEADD('DAY', -7, CURRENT_DATE), TIME '15:00:00', TIME '17:00:00', 'Semaphore dan morse', 'Lapangan', 'Selesai'),
 (1, 'Putri', '198503142010012001', DATEADD('DAY', -7, CURRENT_DATE), TIME '15:00:00', TIME '17:00:00', 'Baris berbaris', 'Aula', 'Selesai'),
 (2, '', '198807222014031002', DATEADD('DAY', -6, CURRENT_DATE), TIME '15:30:00', TIME '17:30:00', 'Latihan dribble', 'Lapangan basket', 'Selesai');

INSERT INTO absen_ekskul (kegiatan_id, nisn, status_kehadiran, keterangan)
 SELECT k.kegiatan_id, v.nisn, v.st, v.ket FROM kegiatan_ekskul k JOIN (VALUES
   ('Tali temali dasar', '0081234561', 'Hadir', ''),
   ('Tali temali dasar', '0081234563', 'Hadir', ''),
   ('Semaphore dan morse', '0081234561', 'Izin', 'Lomba pidato'),
   ('Semaphore dan morse', '0081234563', 'Alpa', ''),
   ('Baris berbaris', '0071234564', 'Hadir', ''),
   ('Latihan dribble', '0081234561', 'Hadir', ''),
   ('Latihan dribble', '0071234565', 'Sakit', 'Demam')
 ) AS v(materi, nisn, st, ket) ON v.materi = k.materi;
