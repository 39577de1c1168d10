-- Stand-in of the school's web API: the coaches' club data: a club with its coordinator and members, a new
-- club with a coach and nobody yet, past meetings of Pramuka's 'Putri' group with attendance, an open meeting today.
-- Ids come from the tables' own sequences; rows are found by name, so files before this one may add theirs.

INSERT INTO ekskul (nama_ekskul, deskripsi, metode_absensi) VALUES
 ('Paskibra', 'Pasukan pengibar bendera sekolah', 'MANUAL'),
 ('Jurnalistik', 'Majalah dinding dan buletin sekolah', 'MANUAL');

INSERT INTO pembina_ekskul (ekskul_id, nip, peran, nama_kelompok)
 SELECT ekskul_id, '198503142010012001', 'Koordinator', '' FROM ekskul WHERE nama_ekskul = 'Paskibra';
INSERT INTO pembina_ekskul (ekskul_id, nip, peran, nama_kelompok)
 SELECT ekskul_id, '199105052020121004', 'Pembina', '' FROM ekskul WHERE nama_ekskul = 'Jurnalistik';

INSERT INTO anggota_ekskul (ekskul_id, nisn, nama_kelompok, status_anggota)
 SELECT ekskul_id, '0061234566', '', 'Aktif' FROM ekskul WHERE nama_ekskul = 'Paskibra';
INSERT INTO anggota_ekskul (ekskul_id, nisn, nama_kelompok, status_anggota)
 SELECT ekskul_id, '0071234565', '', 'Nonaktif' FROM ekskul WHERE nama_ekskul = 'Paskibra';

-- Past meetings of Pramuka 'Putri' (coach 198503142010012001), closed, in the previous semester.
INSERT INTO kegiatan_ekskul (ekskul_id, nama_kelompok, nip, tanggal, jam_mulai, jam_selesai, materi, lokasi, status) VALUES
 (1, 'Putri', '198503142010012001', DATE '2026-02-14', TIME '15:30:00', TIME '17:30:00', 'Tali temali', 'Lapangan', 'Selesai'),
 (1, 'Putri', '198503142010012001', DATE '2026-03-07', TIME '15:30:00', TIME '17:30:00', 'Semaphore', 'Lapangan', 'Selesai'),
 (1, 'Putri', '198503142010012001', DATE '2026-03-14', TIME '15:30:00', TIME '17:00:00', 'Peraturan baris-berbaris', 'Aula', 'Selesai');

INSERT INTO absen_ekskul (kegiatan_id, nisn, status_kehadiran, keterangan, waktu, nip_pencatat)
 SELECT k.kegiatan_id, a.nisn, a.st, a.ket, TIMESTAMP '2026-02-14 15:40:00', '198503142010012001'
 FROM kegiatan_ekskul k,
      (VALUES ('0081234562', 'Hadir', ''), ('0071234564', 'Sakit', 'Demam')) AS a(nisn, st, ket)
 WHERE k.ekskul_id = 1 AND k.nama_kelompok = 'Putri' AND k.tanggal = DATE '2026-02-14';
INSERT INTO absen_ekskul (kegiatan_id, nisn, status_kehadiran, keterangan, waktu, nip_pencatat)
 SELECT k.kegiatan_id, a.nisn, a.st, a.ket, TIMESTAMP '2026-03-07 15:40:00', '198503142010012001'
 FROM kegiatan_ekskul k,
      (VALUES ('0081234562', 'Hadir', ''), ('0071234564', 'Hadir', '')) AS a(nisn, st, ket)
 WHERE k.ekskul_id = 1 AND k.nama_kelompok = 'Putri' AND k.tanggal = DATE '2026-03-07';
INSERT INTO absen_ekskul (kegiatan_id, nisn, status_kehadiran, keterangan, waktu, nip_pencatat)
 SELECT k.kegiatan_id, a.nisn, a.st, a.ket, TIMESTAMP '2026-03-14 15:40:00', '198503142010012001'
 FROM kegiatan_ekskul k,
      (VALUES ('0081234562', 'Izin', 'Acara keluarga'), ('0071234564', 'Alpa', '')) AS a(nisn, st, ket)
 WHERE k.ekskul_id = 1 AND k.nama_kelompok = 'Putri' AND k.tanggal = DATE '2026-03-14';

-- Paskibra's meeting today, still open (attendance not yet taken).
INSERT INTO kegiatan_ekskul (ekskul_id, nama_kelompok, nip, tanggal, jam_mulai, jam_selesai, materi, lokasi, status)
 SELECT ekskul_id, '', '198503142010012001', CURRENT_DATE, TIME '15:00:00', TIME '17:00:00', 'Latihan formasi',
        'Lapangan upacara', 'Berlangsung'
 FROM ekskul WHERE nama_ekskul = 'Paskibra';
