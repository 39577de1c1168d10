/*
 * Holds one subject's grades as strings: mapel, guru, kkm, five t scores, five uh scores, uts, uas
 * and na. Values are set only by the constructor and read only through getters, so an instance
 * never changes after creation. NilaiFragment builds instances from JSON, and NilaiAdapter reads
 * them into rows. Because every field is a String, placeholders such as "-" or "Proses" can fill
 * score fields.
 */
package com.miterix.mysmansawabula;

public class NilaiModel {
    private String mapel, guru, kkm;
    private String t1, t2, t3, t4, t5;   // Tugas
    private String uh1, uh2, uh3, uh4, uh5; // Ulangan Harian
    private String uts, uas, na;

    // Constructor lengkap dengan tipe data String
    public NilaiModel(String mapel, String guru, String kkm,
                      String t1, String t2, String t3, String t4, String t5,
                      String uh1, String uh2, String uh3, String uh4, String uh5,
                      String uts, String uas, String na) {

        // All sixteen parameters are Strings, so swapping two still compiles. Callers must pass t1
        // to t5 before uh1 to uh5, as NilaiFragment does.
        this.mapel = mapel;
        this.guru = guru;
        this.kkm = kkm;

        this.t1 = t1; this.t2 = t2; this.t3 = t3; this.t4 = t4; this.t5 = t5;
        this.uh1 = uh1; this.uh2 = uh2; this.uh3 = uh3; this.uh4 = uh4; this.uh5 = uh5;
        this.uts = uts; this.uas = uas; this.na = na;
    }

    // Getter untuk Adapter
    public String getMapel() { return mapel; }
    public String getGuru() { return guru; }
    public String getKkm() { return kkm; }

    public String getT1() { return t1; }
    public String getT2() { return t2; }
    public String getT3() { return t3; }
    public String getT4() { return t4; }
    public String getT5() { return t5; }

    public String getUh1() { return uh1; }
    public String getUh2() { return uh2; }
    public String getUh3() { return uh3; }
    public String getUh4() { return uh4; }
    public String getUh5() { return uh5; }

    public String getUts() { return uts; }
    public String getUas() { return uas; }
    public String getNa() { return na; }
}
