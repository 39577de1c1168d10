-- Stand-in of the school's web API: the duty desk's face data: one enrolled face vector per student.
-- vektor is the JSON array of the L2-normalised face vector (the model's output size, 192) that FaceEnrollmentActivity
-- stores and FaceRecognitionActivity matches against. QR and face scans are rows of absensi_siswa (00-schema.sql).
CREATE TABLE wajah_siswa (
  nisn VARCHAR(20) PRIMARY KEY REFERENCES siswa(nisn),
  vektor CLOB NOT NULL,
  jumlah_sampel INT NOT NULL DEFAULT 1,
  nip_perekam VARCHAR(30),
  updated_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- Two students already enrolled: a unit vector each, made from a sine / cosine series.
INSERT INTO wajah_siswa (nisn, vektor, jumlah_sampel, nip_perekam)
SELECT '0081234561', '[' || LISTAGG(CAST(CAST(SIN(r."X" * 0.7) / t.n AS DECIMAL(12, 8)) AS VARCHAR), ',') WITHIN GROUP (ORDER BY r."X") || ']',
       5, '198503142010012001'
FROM SYSTEM_RANGE(1, 192) r, (SELECT SQRT(SUM(SIN("X" * 0.7) * SIN("X" * 0.7))) AS n FROM SYSTEM_RANGE(1, 192)) t;

INSERT INTO wajah_siswa (nisn, vektor, jumlah_sampel, nip_perekam)
SELECT '0071234564', '[' || LISTAGG(CAST(CAST(COS(r."X" * 1.3) / t.n AS DECIMAL(12, 8)) AS VARCHAR), ',') WITHIN GROUP (ORDER BY r."X") || ']',
       5, '198807222014031002'
FROM SYSTEM_RANGE(1, 192) r, (SELECT SQRT(SUM(COS("X" * 1.3) * COS("X" * 1.3))) AS n FROM SYSTEM_RANGE(1, 192)) t;
