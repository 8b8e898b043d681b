/*
 * Stores driving lessons (aulas) and their child records in a local SQLite database and rebuilds
 * them as model objects. One shared helper, obtained through getInstance, owns the connection, and
 * SQLiteOpenHelper calls onCreate on a fresh install or onUpgrade when VERSAO rises. An aula row
 * is first inserted by adiciona, which gives it its id. During the lesson that id links locations,
 * photos, behaviours and infraction updates. finalizaAula then writes the end data and sets
 * finalizada. Readers rebuild a full Aula from its row plus five child tables, and later calls
 * mark it as sent or delete it with all its children.
 */
package br.com.galralio.telemetria.banco;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import br.com.galralio.telemetria.camera.TipoFoto;
import br.com.galralio.telemetria.modelo.Aula;
import br.com.galralio.telemetria.modelo.Avaliacao;
import br.com.galralio.telemetria.modelo.Captura;
import br.com.galralio.telemetria.modelo.Comportamento;
import br.com.galralio.telemetria.modelo.Infracao;
import br.com.galralio.telemetria.modelo.Localizacao;
import br.com.galralio.telemetria.modelo.Trajeto;
import br.com.galralio.telemetria.util.Global;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Extends SQLiteOpenHelper, so the Telemetria database is opened lazily on the first
 * getReadableDatabase or getWritableDatabase call, which is also when onCreate or onUpgrade runs.
 * Every method here goes through that one helper-owned connection.
 */
public class AulaDAO extends SQLiteOpenHelper {

    /**
     * Table names are spliced directly into SQL strings, so they must stay plain identifiers. The
     * name aulas is also written literally in each FOREIGN KEY clause of onCreate, so renaming
     * TABELA_AULA alone would leave those references on the old name.
     */
    private static final String TABELA_LOG = "log";
    private static final String TABELA_AULA = "aulas";
    private static final String TABELA_LOCALIZACAO = "localizacoes";
	private static final String TABELA_FOTOS = "fotos";
    private static final String TABELA_AVALIACOES = "avaliacoes";
	private static final String TABELA_INFRACOES = "infracoes";
	private static final String TABELA_COMPORTAMENTOS = "comportamentos";
	private static final String DATABASE = "Telemetria";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, which adds
	 * the missing columns and keeps the stored data.
	 */
	private static final int VERSAO = 14;
	/**
	 * These values are compared with Captura.getTipoCaptura() in atualizaCapturaFotosFinais, and
	 * only the ALUNO value selects a branch there.
	 */
	private static final int TIRA_FOTO_INSTRUTOR_FINAL = 923;
	private static final int TIRA_FOTO_ALUNO_FINAL = 956;

	/**
	 * Created on the first getInstance call and never replaced. The Context passed on that first
	 * call is the one kept for logging and for finding the database file.
	 */
	private static AulaDAO instance;
	private Context _context;

	/**
	 * Private, so callers go through getInstance and share one helper instead of opening the same
	 * database file through several helpers.
	 */
	private AulaDAO(Context context) {
	    super(context, DATABASE, null, VERSAO);
	    this._context = context;
	}

	/**
	 * synchronized so that two threads arriving together cannot both see null and build two
	 * helpers. Later calls return the existing instance and ignore their context argument.
	 */
	public static synchronized AulaDAO getInstance(Context context) {
		if (instance == null)
			instance = new AulaDAO(context);

		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	    // Builds the whole current schema in one pass for a fresh install, so every column that
	    // onUpgrade adds piece by piece must also appear here. Otherwise a new install and an
	    // upgraded one would differ. The flags enviada, finalizada and check_* default to 0, so a
	    // row from adiciona starts out not sent and not finished.
	    String ddlTabelaAulas = "CREATE TABLE "
	            + TABELA_AULA
	            + " (id INTEGER PRIMARY KEY AUTOINCREMENT, id_remoto INTEGER, inicio INTEGER, fim INTEGER, "
	            + "velocidadeMax INTEGER, velocidadeMedia INTEGER, distancia INTEGER, km_inicial INTEGER, "
	            + "km_final INTEGER, enviada INTEGER DEFAULT 0, finalizada INTEGER DEFAULT 0, recuperada INTEGER DEFAULT 0, "
	            + "usuario TEXT, veiculo TEXT, placa TEXT, check_placa INTEGER DEFAULT 0, check_obd INTEGER DEFAULT 0, "
	            + "nome_aluno TEXT, hora_agendada TEXT, conteudo TEXT, vin TEXT, check_vin INTEGER DEFAULT 0, "
	            + "observacao TEXT, justificativa_encerramento TEXT, "
	            + "foto_aluno TEXT, foto_instrutor TEXT, foto_instrutor_meio_aula TEXT, foto_aluno_meio_aula TEXT, "
	            + "foto_aluno_final TEXT, foto_instrutor_final TEXT, foto_placa_meio TEXT, foto_placa_final TEXT, "
	            + "leitura_obd_inicial TEXT, leitura_obd_final TEXT, leitura_obd_trajeto1 TEXT, leitura_obd_trajeto2 TEXT, "
	            + "leitura_obd_trajeto3 TEXT, leitura_obd_trajeto4 TEXT, leitura_obd_trajeto5 TEXT, "
	            + "leitura_obd_inicial_confirmada INTEGER DEFAULT 0, leitura_obd_final_confirmada INTEGER DEFAULT 0, "
	            + "leitura_obd_trajeto1_confirmada INTEGER DEFAULT 0, leitura_obd_trajeto2_confirmada INTEGER DEFAULT 0, "
	            + "leitura_obd_trajeto3_confirmada INTEGER DEFAULT 0, leitura_obd_trajeto4_confirmada INTEGER DEFAULT 0, "
	            + "leitura_obd_trajeto5_confirmada INTEGER DEFAULT 0, "
	            + "chassi_inicial TEXT, chassi_final TEXT, chassi_1 TEXT, chassi_2 TEXT, chassi_3 TEXT, chassi_4 TEXT, chassi_5 TEXT"
	            + ");";
	    db.execSQL(ddlTabelaAulas);
	    
	    // Each child table has an aula_id column that points at aulas.id. getAula reads the
	    // children by that column, and deletaAula deletes them by it.
	    String ddlTabelaLocalizacoes = "CREATE TABLE " + TABELA_LOCALIZACAO
	        + " (id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL, longitude REAL, velocidadeInstantanea INTEGER, "
	        + "data INTEGER, aula_id INTEGER, FOREIGN KEY(aula_id) REFERENCES aulas(id));";

	    db.execSQL(ddlTabelaLocalizacoes);
	    
	    // tipoFoto holds the enum constant name written by adicionaCapturaParaAula, and getAula
	    // turns it back with TipoFoto.valueOf. The enviada and url columns are filled later by
	    // atualizaStatusDaCaptura.
	    String ddlTabelaFotos = "CREATE TABLE " + TABELA_FOTOS
	        + " (id INTEGER PRIMARY KEY AUTOINCREMENT, caminhoFoto TEXT, nomeArquivo TEXT, tipoFoto TEXT, "
	        + "hash TEXT, url TEXT, enviada INTEGER DEFAULT 0, aula_id INTEGER, FOREIGN KEY(aula_id) REFERENCES aulas(id));";
	    
	    db.execSQL(ddlTabelaFotos);
	    
	    String ddlTabelaAvaliacoes = "CREATE TABLE "
	        + TABELA_AVALIACOES
	        + " (id INTEGER PRIMARY KEY AUTOINCREMENT, codigo TEXT, nome TEXT, nota INTEGER, "
	        + "aula_id INTEGER, FOREIGN KEY(aula_id) REFERENCES aulas(id));";
	    
	    db.execSQL(ddlTabelaAvaliacoes);
	    
	    // reconhecido starts at 0 and data stays NULL when a row is inserted. The update methods
	    // near the end of the class set both when an occurrence is recognised or reset.
	    String ddlTabelaInfracoes = "CREATE TABLE "
	        + TABELA_INFRACOES
	        + " (id INTEGER PRIMARY KEY AUTOINCREMENT, codigo TEXT, codigo_desdobramento TEXT, nome TEXT, "
	        + "data INTEGER, reconhecido INTEGER DEFAULT 0, aula_id INTEGER, FOREIGN KEY(aula_id) REFERENCES aulas(id));";
	    
	    db.execSQL(ddlTabelaInfracoes);
	    
	    String ddlTabelaComportamentos = "CREATE TABLE "
	        + TABELA_COMPORTAMENTOS
	        + " (id INTEGER PRIMARY KEY AUTOINCREMENT, codigo TEXT, nome TEXT, "
	        + "data INTEGER, reconhecido INTEGER DEFAULT 0, aula_id INTEGER, FOREIGN KEY(aula_id) REFERENCES aulas(id));";
	    
	    db.execSQL(ddlTabelaComportamentos);
	    
	    // Unlike the other tables, this table keeps the date as formatted text from criaLog, not
	    // as epoch milliseconds.
	    String ddlTabelaLog = "CREATE TABLE " + TABELA_LOG
	            + " (id INTEGER PRIMARY KEY AUTOINCREMENT, log TEXT, data TEXT);";

	    db.execSQL(ddlTabelaLog);
	}

	// Adiciona a coluna apenas se ela ainda não existir na tabela
	private void adicionarColunaSeNaoExistir(SQLiteDatabase db, String tabela, String nomeColuna, String definicao) {
	    boolean colunaExiste = false;
	    Cursor cursor = db.rawQuery("PRAGMA table_info(" + tabela + ")", null);
	    while (cursor.moveToNext()) {
	        String nome = cursor.getString(cursor.getColumnIndex("name"));
	        if (nomeColuna.equals(nome)) {
	            colunaExiste = true;
	            break;
	        }
	    }
	    cursor.close();
	    
	    if (!colunaExiste) {
	        db.execSQL("ALTER TABLE " + tabela + " ADD COLUMN " + nomeColuna + " " + definicao);
	    }
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

		// Any database older than 13 passes through this block, whatever its version, because each
		// call skips columns that already exist. For example, a version 12 database that already
		// has chassi_1 gains only the columns it lacks.
		if(oldVersion < 13){

			adicionarColunaSeNaoExistir(database, TABELA_AULA, "leitura_obd_inicial", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "leitura_obd_final", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "leitura_obd_trajeto1", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "leitura_obd_trajeto2", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "leitura_obd_trajeto3", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "leitura_obd_trajeto4", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "leitura_obd_trajeto5", "TEXT");
    		// Flag de confirmação OBD
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "leitura_obd_inicial_confirmada", "INTEGER DEFAULT 0");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "leitura_obd_final_confirmada", "INTEGER DEFAULT 0");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "leitura_obd_trajeto1_confirmada", "INTEGER DEFAULT 0");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "leitura_obd_trajeto2_confirmada", "INTEGER DEFAULT 0");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "leitura_obd_trajeto3_confirmada", "INTEGER DEFAULT 0");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "leitura_obd_trajeto4_confirmada", "INTEGER DEFAULT 0");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "leitura_obd_trajeto5_confirmada", "INTEGER DEFAULT 0");

    		// Colunas de CHASSI
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "chassi_inicial", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "chassi_final", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "chassi_1", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "chassi_2", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "chassi_3", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "chassi_4", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "chassi_5", "TEXT");
    		
    		// Coluna de meio de aula da placa
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "foto_placa_meio", "TEXT");

    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "nome_aluno", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "hora_agendada", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "veiculo", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "placa", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "conteudo", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "vin", "TEXT");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "check_placa", "INTEGER DEFAULT 0");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "check_obd", "INTEGER DEFAULT 0");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "finalizada", "INTEGER DEFAULT 0");
    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "recuperada", "INTEGER DEFAULT 0");

    		adicionarColunaSeNaoExistir(database, TABELA_AULA, "nome_aluno", "TEXT");
		}

		// foto_placa_final is not in the block above, so this plain ALTER does not run into an
		// existing column from it. Trace for oldVersion 6: the block above adds the missing aulas
		// columns, then this line adds foto_placa_final. Versions 7 and later skip it.
		if(oldVersion < 7){
			database.execSQL("ALTER TABLE " + TABELA_AULA + " ADD COLUMN foto_placa_final" + " " + "TEXT");
		}

		// Every upgrade from version 2 on keeps the stored aulas, locations and photos through the
		// column additions above. Only the 1 → 2 step creates the log table, and a version 1
		// database upgraded past 2 is dropped and created again by onCreate.
		if (oldVersion == 1 && newVersion == 2)  {
		    String ddlTabelaLog = "CREATE TABLE " + TABELA_LOG
		            + " (id INTEGER PRIMARY KEY AUTOINCREMENT, log TEXT, data TEXT);";
			database.execSQL(ddlTabelaLog);
		} else if (oldVersion == 1) {
			// This runs after the column additions and the ALTER above, so for version 1 those
			// changes are thrown away, the old rows are lost, and onCreate builds the current
			// schema from scratch.
			dropTables(database);
			this.onCreate(database);
		}
	}

	/**
     * Removes all tables from the database.
     * 
     * @param db The database
     * 
     */
	private void dropTables(SQLiteDatabase db) {
        // Lists only user tables. SQLite's sqlite_ tables and Android's android_metadata are
        // excluded, so that bookkeeping survives the drop.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'" + 
            "   AND name NOT LIKE 'sqlite_%'" + 
            "   AND name <> 'android_metadata'", null);
        // Names are collected and the cursor is closed before any DROP, so the schema does not
        // change while sqlite_master is still being read.
        List<String> tablesToDrop = new ArrayList<String>();

        while (cursor.moveToNext()) {
            tablesToDrop.add(cursor.getString(0));
        }
        cursor.close();

        for(String tableName : tablesToDrop) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
    }

	
	/**
	 * Updates only the inicio column of the row matching aula.getId(), inside its own transaction,
	 * using the epoch milliseconds from aula.getInicio(). A failure is logged to Global.Log and
	 * logcat and is not rethrown, so the caller sees no error.
	 */
	public void atualizaInicioDaAula(Aula aula, Calendar inicio) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			
			ContentValues valores = new ContentValues();
			valores.put("inicio", aula.getInicio().getTimeInMillis());
			
			db.update(TABELA_AULA, valores,	"id=" + aula.getId(), null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Global.Log(_context, "AulaDAO - Erro ao atualizar inicio da aula. Erro: " + e.getMessage());
			Log.e("AulaDAO","AulaDAO - Erro ao atualizar inicio da aula. Erro: " + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Inserts a new aula row and its evaluations, infractions and behaviours in one transaction.
	 * The id that SQLite returns is written into the object before the children are built, because
	 * each child row stores it as aula_id. If an exception reaches the catch, the transaction ends
	 * without being marked successful, so the insert rolls back, and the error is rethrown wrapped
	 * in a new Exception.
	 */
	public void adiciona(Aula aula) throws Exception {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();		
			
			ContentValues valores = new ContentValues();
			valores.put("placa", aula.getPlaca());
			valores.put("id_remoto", aula.getIdRemoto());
			valores.put("veiculo", aula.getVeiculo());
			// getFotoAluno() and getFotoInstrutor() must be non-null here. Only their URLs are
			// stored, while finalizaAula stores local image paths for the end-of-lesson photos.
			valores.put("foto_aluno", aula.getFotoAluno().getUrl());
			valores.put("foto_instrutor", aula.getFotoInstrutor().getUrl());
			valores.put("km_inicial", aula.getKmInicial());
			valores.put("usuario", aula.getUsuario());
			valores.put("nome_aluno", aula.getNomeAluno());
			valores.put("hora_agendada", aula.getHoraAgendada());
			valores.put("check_placa", aula.isCheckPlaca() ? 1 : 0);
			valores.put("check_obd", aula.isCheckObd() ? 1 : 0);
			// LEITURA INICIAL DE OBD
			if (aula.getLeituraObdInicial() != null) {
			    valores.put("leitura_obd_inicial", aula.getLeituraObdInicial());
			} else {
			    valores.putNull("leitura_obd_inicial");
			}

			// CHASSI INICIAL
			if (aula.getChassiInicial() != null) {
			    valores.put("chassi_inicial", aula.getChassiInicial());
			} else {
			    valores.putNull("chassi_inicial");
			}

			// CONFIRMAÇÃO DE LEITURA OBD INICIAL
			Boolean confirmadoInicial = aula.getLeituraObdInicialConfirmada();
			if (confirmadoInicial != null) {
			    valores.put("leitura_obd_inicial_confirmada", confirmadoInicial ? 1 : 0);
			} else {
			    valores.putNull("leitura_obd_inicial_confirmada");
			}	
			
			// insert returns the new row id, or -1 if the row could not be written. setId keeps it
			// on the object, and every later call for this lesson uses it to find the row.
			long idAula = db.insert(TABELA_AULA, null, valores);
			aula.setId(idAula);
			
			// Evaluations are inserted with their nome. finalizaAula later changes only codigo and
			// nota, matching rows by codigo and aula_id, so every row of the lesson that shares a
			// codigo receives the same grade.
			for (Avaliacao avaliacao : aula.getAvaliacoes()) {
				ContentValues valoresAvaliacao = new ContentValues();
				valoresAvaliacao.put("codigo", avaliacao.getCodigo());				
				valoresAvaliacao.put("nome", avaliacao.getNome());
				valoresAvaliacao.put("nota", avaliacao.getNota());
				valoresAvaliacao.put("aula_id", aula.getId());
				
				db.insert(TABELA_AVALIACOES, null, valoresAvaliacao);
			}

			// Both helpers catch and log their own exceptions, so a failure while inserting
			// infractions or behaviours never reaches the catch below. In that case the aula still
			// commits with whatever child rows were written.
			adicionaInfracoesDaAula(aula.getInfracoes(), aula, db);
			adicionaComportamentosDaAula(aula.getComportamentos(), aula, db);
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Global.Log(_context, "AulaDAO - Erro ao gravar aula. Erro: " + e.getMessage());
			throw new Exception("Erro ao inserir aula. " + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Writes the end-of-lesson data onto the existing aula row and updates its evaluation grades,
	 * all in one transaction. The row must already exist from adiciona. If no row has
	 * aula.getId(), the update matches nothing, an exception is thrown, and the whole transaction
	 * rolls back.
	 */
	public void finalizaAula(Aula aula) throws Exception {
	    SQLiteDatabase db = null;
	    try {
	        db = getWritableDatabase();
	        db.beginTransaction();

	        ContentValues valores = new ContentValues();

	        valores.put("placa", aula.getPlaca());
	        // getFim() and getTrajeto() must be set before this call. fim is stored as epoch
	        // milliseconds.
	        valores.put("fim", aula.getFim().getTimeInMillis());
	        valores.put("velocidadeMax", aula.getVelocidadeMaxima());
	        valores.put("velocidadeMedia", aula.getVelocidadeMedia());
	        valores.put("distancia", aula.getTrajeto().getDistancia());

	        // Fotos de fim de aula
	        Captura fotoAlunoFinal = aula.getFotoAlunoFinal();
	        // A photo path is added only when it is present and non-empty, so a missing photo
	        // leaves the column's current value untouched instead of clearing it. For example, a
	        // null getFotoPlacaMeio() keeps any foto_placa_meio already stored.
	        if (fotoAlunoFinal != null && fotoAlunoFinal.getImagemPath() != null && !fotoAlunoFinal.getImagemPath().isEmpty()) {
	            valores.put("foto_aluno_final", fotoAlunoFinal.getImagemPath());
	        }

	        Captura fotoInstrutorFinal = aula.getFotoInstrutorFinal();
	        if (fotoInstrutorFinal != null && fotoInstrutorFinal.getImagemPath() != null && !fotoInstrutorFinal.getImagemPath().isEmpty()) {
	            valores.put("foto_instrutor_final", fotoInstrutorFinal.getImagemPath());
	        }

	        Captura fotoPlacaFinal = aula.getFotoPlacaFinal();
	        if (fotoPlacaFinal != null && fotoPlacaFinal.getImagemPath() != null && !fotoPlacaFinal.getImagemPath().isEmpty()) {
	            valores.put("foto_placa_final", fotoPlacaFinal.getImagemPath());
	        }

	        Captura fotoPlacaMeio = aula.getFotoPlacaMeio();
	        if (fotoPlacaMeio != null && fotoPlacaMeio.getImagemPath() != null && !fotoPlacaMeio.getImagemPath().isEmpty()) {
	            valores.put("foto_placa_meio", fotoPlacaMeio.getImagemPath());
	        }

	        valores.put("observacao", aula.getObservacao());
	        valores.put("km_final", aula.getKmFinal());
	        // getListaAulasFinalizadas filters on finalizada=1. Once it is set,
	        // haAulaNaoFinalizadaNosUltimos10minutosParaUsuario no longer offers this lesson for
	        // recovery.
	        valores.put("finalizada", 1);
	        valores.put("recuperada", aula.isRecuperada() ? 1 : 0);

	        // LEITURAS OBD
	        if (aula.getLeituraObdFinal() != null) {
	            // Unlike the photos, the OBD readings, confirmations and chassis are always
	            // written, and a null getter stores NULL over any earlier value.
	            // leitura_obd_inicial, its confirmation and chassi_inicial are not part of this
	            // update, so the values written by adiciona stay.
	            valores.put("leitura_obd_final", aula.getLeituraObdFinal());
	        } else {
	            valores.putNull("leitura_obd_final");
	        }

	        if (aula.getLeituraObdTrajeto1() != null) {
	            valores.put("leitura_obd_trajeto1", aula.getLeituraObdTrajeto1());
	        } else {
	            valores.putNull("leitura_obd_trajeto1");
	        }

	        if (aula.getLeituraObdTrajeto2() != null) {
	            valores.put("leitura_obd_trajeto2", aula.getLeituraObdTrajeto2());
	        } else {
	            valores.putNull("leitura_obd_trajeto2");
	        }

	        if (aula.getLeituraObdTrajeto3() != null) {
	            valores.put("leitura_obd_trajeto3", aula.getLeituraObdTrajeto3());
	        } else {
	            valores.putNull("leitura_obd_trajeto3");
	        }

	        if (aula.getLeituraObdTrajeto4() != null) {
	            valores.put("leitura_obd_trajeto4", aula.getLeituraObdTrajeto4());
	        } else {
	            valores.putNull("leitura_obd_trajeto4");
	        }

	        if (aula.getLeituraObdTrajeto5() != null) {
	            valores.put("leitura_obd_trajeto5", aula.getLeituraObdTrajeto5());
	        } else {
	            valores.putNull("leitura_obd_trajeto5");
	        }

	        // CONFIRMAÇÕES
	        if (aula.getLeituraObdFinalConfirmada() != null) {
	            valores.put("leitura_obd_final_confirmada", aula.getLeituraObdFinalConfirmada() ? 1 : 0);
	        } else {
	            valores.putNull("leitura_obd_final_confirmada");
	        }

	        if (aula.getLeituraObdTrajeto1Confirmada() != null) {
	            valores.put("leitura_obd_trajeto1_confirmada", aula.getLeituraObdTrajeto1Confirmada() ? 1 : 0);
	        } else {
	            valores.putNull("leitura_obd_trajeto1_confirmada");
	        }

	        if (aula.getLeituraObdTrajeto2Confirmada() != null) {
	            valores.put("leitura_obd_trajeto2_confirmada", aula.getLeituraObdTrajeto2Confirmada() ? 1 : 0);
	        } else {
	            valores.putNull("leitura_obd_trajeto2_confirmada");
	        }

	        if (aula.getLeituraObdTrajeto3Confirmada() != null) {
	            valores.put("leitura_obd_trajeto3_confirmada", aula.getLeituraObdTrajeto3Confirmada() ? 1 : 0);
	        } else {
	            valores.putNull("leitura_obd_trajeto3_confirmada");
	        }

	        if (aula.getLeituraObdTrajeto4Confirmada() != null) {
	            valores.put("leitura_obd_trajeto4_confirmada", aula.getLeituraObdTrajeto4Confirmada() ? 1 : 0);
	        } else {
	            valores.putNull("leitura_obd_trajeto4_confirmada");
	        }

	        if (aula.getLeituraObdTrajeto5Confirmada() != null) {
	            valores.put("leitura_obd_trajeto5_confirmada", aula.getLeituraObdTrajeto5Confirmada() ? 1 : 0);
	        } else {
	            valores.putNull("leitura_obd_trajeto5_confirmada");
	        }

	        // CHASSIs
	        if (aula.getChassiFinal() != null) {
	            valores.put("chassi_final", aula.getChassiFinal());
	        } else {
	            valores.putNull("chassi_final");
	        }

	        if (aula.getChassi1() != null) {
	            valores.put("chassi_1", aula.getChassi1());
	        } else {
	            valores.putNull("chassi_1");
	        }

	        if (aula.getChassi2() != null) {
	            valores.put("chassi_2", aula.getChassi2());
	        } else {
	            valores.putNull("chassi_2");
	        }

	        if (aula.getChassi3() != null) {
	            valores.put("chassi_3", aula.getChassi3());
	        } else {
	            valores.putNull("chassi_3");
	        }

	        if (aula.getChassi4() != null) {
	            valores.put("chassi_4", aula.getChassi4());
	        } else {
	            valores.putNull("chassi_4");
	        }

	        if (aula.getChassi5() != null) {
	            valores.put("chassi_5", aula.getChassi5());
	        } else {
	            valores.putNull("chassi_5");
	        }

	        // update returns the number of matched rows. It does not throw when no row matches, so
	        // this count is the only sign that the aula exists.
	        int linhasAfetadas = db.update(TABELA_AULA, valores, "id=" + aula.getId(), null);

	        if (linhasAfetadas == 0) {
	            Global.Log(_context, "AulaDAO - Nenhuma aula atualizada para id: " + aula.getId());
	            // This is thrown inside the try, so the catch below wraps it again. The caller
	            // gets a message that starts with "Erro ao inserir aula." followed by this one.
	            throw new Exception("Nenhuma aula encontrada para atualizar com id: " + aula.getId());
	        }

	        // Each evaluation updates the row with the same codigo in this lesson, and nome keeps
	        // its inserted value. The update's count is ignored, so an evaluation with no matching
	        // row is neither inserted nor reported.
	        for (Avaliacao avaliacao : aula.getAvaliacoes()) {
	            if (avaliacao != null) {
	                ContentValues valoresAvaliacao = new ContentValues();
	                valoresAvaliacao.put("codigo", avaliacao.getCodigo());
	                valoresAvaliacao.put("nota", avaliacao.getNota());
	                valoresAvaliacao.put("aula_id", aula.getId());
	                db.update(TABELA_AVALIACOES, valoresAvaliacao, "codigo=? and aula_id=" + aula.getId(), new String[] { avaliacao.getCodigo() });
	            } else {
	                Global.Log(_context, "AulaDAO - Avaliação null encontrada na lista de avaliações");
	            }
	        }

	        db.setTransactionSuccessful();

	    } catch (Exception e) {
	        Global.Log(_context, "AulaDAO - Erro ao gravar aula. Erro: " + e.getMessage());
	        throw new Exception("Erro ao inserir aula. " + e.getMessage());
	    } finally {
	        if (db != null) {
	            // The connection is the helper's, shared with the other threads, and stays open.
	            db.endTransaction(); // Sempre faz commit (ou rollback se algo deu errado)
	        }
	    }
	}

	
	/**
	 * Returns the lesson's points sorted by ascending data, the recording time, or an empty list
	 * when there are none. The connection belongs to the helper and is not closed here.
	 */
	public List<Localizacao> getLocalizacoesDaAula(long idAula) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABELA_LOCALIZACAO + " WHERE aula_id=" + idAula + " ORDER BY data", null);
		
		List<Localizacao> localizacoes = new ArrayList<Localizacao>();
		while(cursor.moveToNext()) {
			Localizacao loc = new Localizacao();
			loc.setId(cursor.getLong(cursor.getColumnIndex("id")));
			loc.setVelocidadeInstantanea(cursor.getInt(cursor.getColumnIndex("velocidadeInstantanea")));
			double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
			double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
			loc.setLatLng(new LatLng(latitude, longitude));
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("data")));
			loc.setData(calendar);
			
			localizacoes.add(loc);
		}
		cursor.close();
		
		return localizacoes;
	}
	
	/**
	 * Each matching row becomes a full Aula through getAula(db, c), which runs five more queries
	 * per lesson for its children. The cost grows with the number of finished lessons.
	 */
	public List<Aula> getListaAulasFinalizadas() {
		List<Aula> aulas = new ArrayList<Aula>();		
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM " + TABELA_AULA + " where finalizada=1;", null);
		while(c.moveToNext()) {
			aulas.add(getAula(db, c));
		}
		
		c.close();
		return aulas;
	}

	/**
	 * id is the primary key, so the loop sees at most one row. When nothing matches, the result is
	 * null. A null id becomes the text null in the query, matches no row, and also gives null.
	 */
	public Aula getAula(Integer id){
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM " + TABELA_AULA + " where id=" + id + ";", null);
		Aula aula = null;
		while(c.moveToNext()){
			aula = getAula(db, c);
		}
		c.close();
		return aula;
	}
	
	/**
	 * Builds a complete Aula from the row under the cursor without moving the cursor. It then
	 * loads the lesson's locations, photos, evaluations, behaviours and infractions with five
	 * queries on the same connection. It synchronizes on the helper instance, the same lock held
	 * by the synchronized public readers, and Java monitors are reentrant, so calls from those
	 * readers do not block.
	 */
	private synchronized Aula getAula(SQLiteDatabase db, Cursor c) {
		Aula aula = new Aula();
		
		int idxUsuario = c.getColumnIndex("usuario"); // índice da coluna
		// usuario and placa are read only when the column exists (index >= 0) and is not NULL. An
		// empty usuario is left unset instead of being stored as an empty string.
		if (idxUsuario >= 0 && !c.isNull(idxUsuario)) {
		    String usuario = c.getString(idxUsuario);
		    if (usuario != null && !usuario.isEmpty()) {
		        aula.setUsuario(usuario);
		    }
		}

		int idxPlaca = c.getColumnIndex("placa");
		if (idxPlaca >= 0 && !c.isNull(idxPlaca)) {
		    aula.setPlaca(c.getString(idxPlaca));
		} else {
		    aula.setPlaca(null);
		}
		
		aula.setNomeAluno(c.getString(c.getColumnIndex("nome_aluno")));
		aula.setHoraAgendada(c.getString(c.getColumnIndex("hora_agendada")));
		
		// The id must be read before the child queries below, because each of them selects by
		// aula.getId().
		aula.setId(c.getLong(c.getColumnIndex("id")));
		aula.setIdRemoto(c.getLong(c.getColumnIndex("id_remoto")));
		
		// inicio and fim are rebuilt as Calendars in the device's default time zone from the
		// stored epoch milliseconds.
		Calendar inicio = Calendar.getInstance();
		inicio.setTimeInMillis(c.getLong(c.getColumnIndex("inicio")));
		aula.setInicio(inicio);
		
		Calendar fim = Calendar.getInstance();
		fim.setTimeInMillis(c.getLong(c.getColumnIndex("fim")));
		aula.setFim(fim);
		
		aula.setVelocidadeMaxima(c.getInt(c.getColumnIndex("velocidadeMax")));
		aula.setVelocidadeMedia(c.getInt(c.getColumnIndex("velocidadeMedia")));
		aula.setVeiculo(c.getString(c.getColumnIndex("veiculo")));
		aula.setKmInicial(c.getInt(c.getColumnIndex("km_inicial")));
		aula.setKmFinal(c.getInt(c.getColumnIndex("km_final")));
		aula.setObservacao(c.getString(c.getColumnIndex("observacao")));
		// Leituras individuais
		aula.setLeituraObdInicial(c.getString(c.getColumnIndex("leitura_obd_inicial")));
		aula.setLeituraObdFinal(c.getString(c.getColumnIndex("leitura_obd_final")));
		aula.setLeituraObdTrajeto1(c.getString(c.getColumnIndex("leitura_obd_trajeto1")));
		aula.setLeituraObdTrajeto2(c.getString(c.getColumnIndex("leitura_obd_trajeto2")));
		aula.setLeituraObdTrajeto3(c.getString(c.getColumnIndex("leitura_obd_trajeto3")));
		aula.setLeituraObdTrajeto4(c.getString(c.getColumnIndex("leitura_obd_trajeto4")));
		aula.setLeituraObdTrajeto5(c.getString(c.getColumnIndex("leitura_obd_trajeto5")));
		// Chassi
		aula.setChassiInicial(c.getString(c.getColumnIndex("chassi_inicial")));
		aula.setChassiFinal(c.getString(c.getColumnIndex("chassi_final")));
		aula.setChassi1(c.getString(c.getColumnIndex("chassi_1")));
		aula.setChassi2(c.getString(c.getColumnIndex("chassi_2")));
		aula.setChassi3(c.getString(c.getColumnIndex("chassi_3")));
		aula.setChassi4(c.getString(c.getColumnIndex("chassi_4")));
		aula.setChassi5(c.getString(c.getColumnIndex("chassi_5")));

		// Confirmações opcionais
		aula.setLeituraObdInicialConfirmada(c.getInt(c.getColumnIndex("leitura_obd_inicial_confirmada")) == 1);
		aula.setLeituraObdFinalConfirmada(c.getInt(c.getColumnIndex("leitura_obd_final_confirmada")) == 1);
		aula.setLeituraObdTrajeto1Confirmada(c.getInt(c.getColumnIndex("leitura_obd_trajeto1_confirmada")) == 1);
		aula.setLeituraObdTrajeto2Confirmada(c.getInt(c.getColumnIndex("leitura_obd_trajeto2_confirmada")) == 1);
		aula.setLeituraObdTrajeto3Confirmada(c.getInt(c.getColumnIndex("leitura_obd_trajeto3_confirmada")) == 1);
		aula.setLeituraObdTrajeto4Confirmada(c.getInt(c.getColumnIndex("leitura_obd_trajeto4_confirmada")) == 1);
		aula.setLeituraObdTrajeto5Confirmada(c.getInt(c.getColumnIndex("leitura_obd_trajeto5_confirmada")) == 1);
		
		aula.setCheckPlaca(c.getInt(c.getColumnIndex("check_placa")) == 1);
		aula.setCheckObd(c.getInt(c.getColumnIndex("check_obd")) == 1);
		
		// Start-of-lesson photos come back with only a URL, as adiciona stored them. The
		// mid-lesson and end photos below copy one column into both imagemPath and url, because
		// finalizaAula and atualizaCapturaFotosFinais each write a single value there.
		Captura fotoIni = new Captura();
		fotoIni.setUrl(c.getString(c.getColumnIndex("foto_instrutor")));
		aula.setFotoInstrutor(fotoIni);
		
		Captura fotoAlunoIni = new Captura();
		fotoAlunoIni.setUrl(c.getString(c.getColumnIndex("foto_aluno")));
		aula.setFotoAluno(fotoAlunoIni);
		
		Captura fotoFinal = new Captura();
			
		fotoFinal.setImagemPath(c.getString(c.getColumnIndex("foto_instrutor_final")));
		fotoFinal.setUrl(c.getString(c.getColumnIndex("foto_instrutor_final")));

		aula.setFotoInstrutorFinal(fotoFinal);
		
		Captura fotoIniMeio = new Captura();
		fotoIniMeio.setImagemPath(c.getString(c.getColumnIndex("foto_instrutor_meio_aula")));
		fotoIniMeio.setUrl(c.getString(c.getColumnIndex("foto_instrutor_meio_aula")));

		aula.setFotoInstrutorMeioAula(fotoIniMeio);
		
		Captura fotoAlunoFinal = new Captura();	
		fotoAlunoFinal.setImagemPath(c.getString(c.getColumnIndex("foto_aluno_final")));
		fotoAlunoFinal.setUrl(c.getString(c.getColumnIndex("foto_aluno_final")));
		
		aula.setFotoAlunoFinal(fotoAlunoFinal);
		
		Captura fotoAlunoMeioAula = new Captura();	
		fotoAlunoMeioAula.setImagemPath(c.getString(c.getColumnIndex("foto_aluno_meio_aula")));
		fotoAlunoMeioAula.setUrl(c.getString(c.getColumnIndex("foto_aluno_meio_aula")));
		
		aula.setFotoAlunoMeioAula(fotoAlunoMeioAula);
		
		Captura fotoPlacaFinal = new Captura();	
		fotoPlacaFinal.setImagemPath(c.getString(c.getColumnIndex("foto_placa_final")));
		fotoPlacaFinal.setUrl(c.getString(c.getColumnIndex("foto_placa_final")));
		
		aula.setFotoPlacaFinal(fotoPlacaFinal);
		
		Captura fotoPlacaMeio = new Captura();	
		fotoPlacaMeio.setImagemPath(c.getString(c.getColumnIndex("foto_placa_meio")));
		fotoPlacaMeio.setUrl(c.getString(c.getColumnIndex("foto_placa_meio")));
		
		aula.setFotoPlacaMeio(fotoPlacaMeio);

		aula.setEnviada(c.getInt(c.getColumnIndex("enviada")) == 1);
		aula.setConteudo(c.getString(c.getColumnIndex("conteudo")));
		aula.setVin(c.getString(c.getColumnIndex("vin")));
		aula.setRecuperada(c.getInt(c.getColumnIndex("recuperada")) == 1);

		Trajeto trajeto = new Trajeto();
		// Uses the same mapping as getLocalizacoesDaAula, here on the connection passed in. Points
		// are sorted by data so the trajectory runs in time order.
		Cursor cTrajeto = db.rawQuery("SELECT * FROM " + TABELA_LOCALIZACAO + " WHERE aula_id=" + aula.getId() + " ORDER BY data", null);
		List<Localizacao> localizacoes = new ArrayList<Localizacao>();

		while(cTrajeto.moveToNext()) {
			Localizacao loc = new Localizacao();
			loc.setId(cTrajeto.getLong(cTrajeto.getColumnIndex("id")));
			loc.setVelocidadeInstantanea(cTrajeto.getInt(cTrajeto.getColumnIndex("velocidadeInstantanea")));
			double latitude = cTrajeto.getDouble(cTrajeto.getColumnIndex("latitude"));
			double longitude = cTrajeto.getDouble(cTrajeto.getColumnIndex("longitude"));
			loc.setLatLng(new LatLng(latitude, longitude));
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(cTrajeto.getLong(cTrajeto.getColumnIndex("data")));
			loc.setData(calendar);
			
			localizacoes.add(loc);
		}
		
		trajeto.setLocalizacoes(localizacoes);
		aula.setTrajeto(trajeto);
		cTrajeto.close();
		
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABELA_FOTOS + " WHERE aula_id=" + aula.getId(), null);
		while(cursor.moveToNext()) {
			Captura cap = new Captura();
			cap.setImagemPath(cursor.getString(cursor.getColumnIndex("caminhoFoto")));
			cap.setNomeDoArquivo(cursor.getString(cursor.getColumnIndex("nomeArquivo")));
			// TipoFoto.valueOf needs the stored text to be the exact name of a constant. Any other
			// text throws IllegalArgumentException and a null throws NullPointerException, and
			// neither is caught in this method.
			cap.setTipoFoto(TipoFoto.valueOf(cursor.getString(cursor.getColumnIndex("tipoFoto"))));
			boolean enviada = cursor.getInt(cursor.getColumnIndex("enviada")) == 1;
			// The fotos enviada column becomes the flag given to setEnviadaParaS3.
			// atualizaStatusDaCaptura sets that column to 1 together with the url.
			cap.setEnviadaParaS3(enviada);
			cap.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			cap.setHash(cursor.getString(cursor.getColumnIndex("hash")));
			cap.setId(cursor.getLong(cursor.getColumnIndex("id")));
			aula.addCaptura(cap);
		}
		cursor.close();

		Cursor cAvaliacao = db.rawQuery("SELECT * FROM " + TABELA_AVALIACOES + " WHERE aula_id=" + aula.getId(), null);
		while(cAvaliacao.moveToNext()) {
			Avaliacao avaliacao = new Avaliacao();
			avaliacao.setCodigo(cAvaliacao.getString(cAvaliacao.getColumnIndex("codigo")));
			avaliacao.setNome(cAvaliacao.getString(cAvaliacao.getColumnIndex("nome")));
			avaliacao.setNota(cAvaliacao.getInt(cAvaliacao.getColumnIndex("nota")));
			avaliacao.setId(cAvaliacao.getLong(cAvaliacao.getColumnIndex("id")));
			aula.addAvaliacao(avaliacao);
		}
		cAvaliacao.close();
		
		Cursor cComportamentos = db.rawQuery("SELECT * FROM " + TABELA_COMPORTAMENTOS + " WHERE aula_id=" + aula.getId(), null);
		while(cComportamentos.moveToNext()) {
			Comportamento comportamento = new Comportamento();
			comportamento.setCodigo(cComportamentos.getString(cComportamentos.getColumnIndex("codigo")));
			comportamento.setNome(cComportamentos.getString(cComportamentos.getColumnIndex("nome")));
			comportamento.setId(cComportamentos.getLong(cComportamentos.getColumnIndex("id")));
			comportamento.setReconhecido(cComportamentos.getInt(cComportamentos.getColumnIndex("reconhecido")) == 1);
			// data is epoch milliseconds. A row reset by informaComportamentoDuranteAula carries
			// data 0, which becomes a Calendar at the epoch.
			Calendar calendarComportamento = Calendar.getInstance();
			calendarComportamento.setTimeInMillis(cComportamentos.getLong(cComportamentos.getColumnIndex("data")));
			comportamento.setMomentoDaOcorrencia(calendarComportamento);
			aula.addComportamento(comportamento);
		}
		cComportamentos.close();
		
		Cursor cInfracoes = db.rawQuery("SELECT * FROM " + TABELA_INFRACOES + " WHERE aula_id=" + aula.getId(), null);
		while(cInfracoes.moveToNext()) {
			Infracao infracao = new Infracao();
			infracao.setCodigo(cInfracoes.getString(cInfracoes.getColumnIndex("codigo")));
			infracao.setCodigoDesdobramento(cInfracoes.getString(cInfracoes.getColumnIndex("codigo_desdobramento")));
			infracao.setNome(cInfracoes.getString(cInfracoes.getColumnIndex("nome")));
			infracao.setId(cInfracoes.getLong(cInfracoes.getColumnIndex("id")));
			infracao.setReconhecido(cInfracoes.getInt(cInfracoes.getColumnIndex("reconhecido")) == 1);
			Calendar calendarInfracao = Calendar.getInstance();
			calendarInfracao.setTimeInMillis(cInfracoes.getLong(cInfracoes.getColumnIndex("data")));
			infracao.setMomentoDaOcorrencia(calendarInfracao);
			aula.addInfracao(infracao);
		}
		cInfracoes.close();
		
		return aula;
	}

	/**
	 * Returns every lesson with enviada = 0, finished or not, each loaded in full.
	 * atualizaStatusDeEnvioDaAula is what removes a lesson from this list.
	 */
	public synchronized List<Aula> getAulasNaoEnviadas() {
		List<Aula> aulas = new ArrayList<Aula>();
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM " + TABELA_AULA + " WHERE enviada = 0;", null);
		while(c.moveToNext()) {			
			aulas.add(getAula(db, c));
			
		}
		c.close();		
		return aulas;
	}
	
	/**
	 * Unlike the photo loading in getAula, hash and enviada are not read here. The returned
	 * objects carry only path, file name, type, URL and id, and TipoFoto.valueOf throws the same
	 * way for an unknown name.
	 */
	public synchronized List<Captura> getCapturasParaAula(long idAula) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABELA_FOTOS + " WHERE aula_id=" + idAula, null);
        List<Captura> capturas = new ArrayList<Captura>();
        while(cursor.moveToNext()) {
            Captura cap = new Captura();
            cap.setImagemPath(cursor.getString(cursor.getColumnIndex("caminhoFoto")));
            cap.setNomeDoArquivo(cursor.getString(cursor.getColumnIndex("nomeArquivo")));
            cap.setTipoFoto(TipoFoto.valueOf(cursor.getString(cursor.getColumnIndex("tipoFoto"))));
            cap.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            cap.setId(cursor.getLong(cursor.getColumnIndex("id")));
            capturas.add(cap);
        }
        cursor.close();
        
        return capturas;
    }
	
	/**
	 * Returns the lesson's evaluations with code, name, grade and id, or an empty list when there
	 * are none.
	 */
	public synchronized List<Avaliacao> getAvaliacoesParaAula(long idAula) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABELA_AVALIACOES + " WHERE aula_id=" + idAula, null); 
        List<Avaliacao> avaliacoes = new ArrayList<Avaliacao>();
        while(cursor.moveToNext()) {
            Avaliacao avaliacao = new Avaliacao();
            avaliacao.setCodigo(cursor.getString(cursor.getColumnIndex("codigo")));
            avaliacao.setNome(cursor.getString(cursor.getColumnIndex("nome")));
            avaliacao.setNota(cursor.getInt(cursor.getColumnIndex("nota")));
            avaliacao.setId(cursor.getLong(cursor.getColumnIndex("id")));
            avaliacoes.add(avaliacao);
        }
        cursor.close();
        
        return avaliacoes;
    }

	/**
	 * Sets enviada=1 in a single autocommitted statement. The lesson then drops out of
	 * getAulasNaoEnviadas but keeps all its rows until deletaAula.
	 */
	public synchronized void atualizaStatusDeEnvioDaAula(Aula aula) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("UPDATE " + TABELA_AULA + " SET enviada=1 WHERE id = " + aula.getId());
		
	}
	
	/**
	 * Writes one log row with the date as text in day/month/year hour:minute:second form. Single
	 * quotes are stripped because the message is placed inside a quoted SQL literal; for example,
	 * it's is stored as its. A null log throws at replace and is not caught.
	 */
	public void criaLog(String log, Date data) {

	    SQLiteDatabase db = getWritableDatabase();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String dataFormatada = sdf.format(data);
		log = log.replace("'", "");
	    db.execSQL("INSERT INTO " + TABELA_LOG + "(log,data) VALUES ('" + log + "', '" + dataFormatada + "')");
	    
	}

	/**
	 * Deletes the lesson's locations, photos, infractions, evaluations and behaviours before the
	 * aula row itself, so no child row is left pointing at a removed id. Each DELETE runs on its
	 * own, with no surrounding transaction, and only database rows are removed.
	 */
	public synchronized void deletaAula(Aula aula) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("DELETE FROM " + TABELA_LOCALIZACAO + " WHERE aula_id = " + aula.getId());
		db.execSQL("DELETE FROM " + TABELA_FOTOS + " WHERE aula_id = " + aula.getId());
		db.execSQL("DELETE FROM " + TABELA_INFRACOES + " WHERE aula_id = " + aula.getId());
		db.execSQL("DELETE FROM " + TABELA_AVALIACOES + " WHERE aula_id = " + aula.getId());
		db.execSQL("DELETE FROM " + TABELA_COMPORTAMENTOS + " WHERE aula_id = " + aula.getId());
		db.execSQL("DELETE FROM " + TABELA_AULA + " WHERE id = " + aula.getId());
		
	}

	/**
	 * Marks the photo row as sent and stores its URL, which is bound as a parameter while the id
	 * is concatenated. An id that matches no row changes nothing.
	 */
	public synchronized void atualizaStatusDaCaptura(Captura captura) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("UPDATE " + TABELA_FOTOS + " SET enviada=1, url=? WHERE id = " + captura.getId(), new Object[] { captura.getUrl() });
		
	}

	/**
	 * Stores the capture's URL in foto_aluno_final when tipoCaptura equals TIRA_FOTO_ALUNO_FINAL,
	 * and in foto_instrutor_final for every other value. finalizaAula writes local paths into the
	 * same two columns, so whichever runs last decides the stored value.
	 */
	public synchronized void atualizaCapturaFotosFinais(Aula aula, Captura captura) {
		SQLiteDatabase db = getWritableDatabase();
		String sql = "";
		if(captura.getTipoCaptura() == TIRA_FOTO_ALUNO_FINAL) {
			sql = "UPDATE " + TABELA_AULA +" SET foto_aluno_final=? WHERE id = " + aula.getId();
		} else {
			sql = "UPDATE " + TABELA_AULA +" SET foto_instrutor_final=? WHERE id = " + aula.getId();
		}
		
		Log.d("AulaDAO","Atualiza captura de fotos finais. Sql a ser executado: " + sql + " url: " + captura.getUrl());
		Global.Log(_context, "AulaDAO - Atualiza captura de fotos finais. Sql a ser executado: " + sql + " url: " + captura.getUrl());
		db.execSQL(sql, new Object[] { captura.getUrl() });
	}
	
    /**
     * Copies the database file byte for byte to external storage and returns the new file's path.
     * The source is the app's own database file.
     */
    public String exportDB() throws Exception {
    	// Every failure, including the permission check, is caught below and rethrown with the
    	// prefix "Erro ao exportar base: " after being logged.
    	try {
            //export db to file
            File sd = Environment.getExternalStorageDirectory();
            
            if (!sd.canWrite()) {
                throw new Exception("Sem permissão para escrita do banco em disco.");
            }
            	
            SimpleDateFormat dfToday = new SimpleDateFormat("dd-MM-yyyy_HH_mm_ss");
            String dataFormatada = dfToday.format(new Date());
            	
            // getDatabasePath resolves the file that SQLiteOpenHelper opened under the DATABASE
            // name.
            File currentDB = _context.getDatabasePath(DATABASE);
                
            // The name is BD_, then Global.COD_CFC, then the current time as
            // day-month-year_hour_minute_second, then .sqlite. Exports made in different seconds
            // get different files, while a second export in the same second overwrites the first.
            String nomeBDExportado = "BD_" + Global.COD_CFC + "_" + dataFormatada + ".sqlite";
                
            File exportDB = new File(sd, nomeBDExportado);
            // try-with-resources closes both channels even when the copy fails. transferFrom
            // copies src.size() bytes into the destination starting at position 0.
            try (FileChannel src = new FileInputStream(currentDB).getChannel();
                 FileChannel dst = new FileOutputStream(exportDB).getChannel()) {
                dst.transferFrom(src, 0, src.size());
            }
               
            return exportDB.toString();
        } catch (Exception e) {
        	Global.Log(_context, "AulaDAO - Erro ao exportar base: " + e.getMessage());
        	throw new Exception("Erro ao exportar base: " + e.getMessage());
        }
    }
    
    /**
     * Returns this user's unfinished lesson, marked recuperada, when its most recent location is
     * less than 10 whole minutes old. It returns null otherwise, or when the lesson has no
     * locations. The INNER JOIN drops lessons without points and LIMIT 1 keeps only the newest
     * point, so the loop body runs at most once.
     */
    public synchronized Aula haAulaNaoFinalizadaNosUltimos10minutosParaUsuario(String usuario) {

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT " + TABELA_AULA + ".id" + ", " + TABELA_LOCALIZACAO + ".data"
        		+ " FROM " + TABELA_AULA + " INNER JOIN " + TABELA_LOCALIZACAO + " on " +  
        		TABELA_LOCALIZACAO + ".aula_id" + "=" + TABELA_AULA + ".id" + " where " + TABELA_AULA + ".usuario" + 
        		"=?" + " and " + TABELA_AULA + ".finalizada=0" + " ORDER BY " + TABELA_LOCALIZACAO + ".data" + " DESC LIMIT 1;",
        		new String[] { String.valueOf(usuario) });
        
        while(c.moveToNext()) {			
        	long data = c.getLong(c.getColumnIndex("data"));
        	Integer idAula = c.getInt(c.getColumnIndex("id"));
        	
        	// The age is counted in whole minutes by integer division. A point 9 min 59 s old
        	// gives 599000 / 60000 = 9 and is recovered, while one exactly 10 min old gives 10 and
        	// is not. A timestamp in the future gives a negative difference and also passes.
        	long umMinuto = 60 * 1000;
        	
        	long diff = System.currentTimeMillis() - data;
        	if (diff/umMinuto < 10) {
        		// The cursor is closed before getAula(idAula) runs its own queries. Its nested
        		// getAula(db, c) takes the same instance lock this method already holds, which
        		// Java allows.
        		c.close();
        		Aula aula = getAula(idAula);
        		// recuperada is set only on the returned object. It reaches the database when
        		// finalizaAula writes it.
        		aula.setRecuperada(true);
        		return aula;
        	}
        }
        c.close();
        
        return null;
    }
    
    /**
     * Inserts one row per infraction, leaving reconhecido at its default 0 and data NULL. It runs
     * on the caller's connection and transaction, so its rows commit or roll back with adiciona.
     * An exception stops the loop where it happens and is logged, not rethrown.
     */
    private void adicionaInfracoesDaAula(List<Infracao> infracoes, Aula aula, SQLiteDatabase db){
    	try {
			for (Infracao i : infracoes) {
				ContentValues valoresInfracoes = new ContentValues();
				valoresInfracoes.put("codigo", i.getCodigo());
				valoresInfracoes.put("codigo_desdobramento", i.getCodigoDesdobramento());
				valoresInfracoes.put("nome", i.getNome());
				valoresInfracoes.put("aula_id", aula.getId());
				
				db.insert(TABELA_INFRACOES, null, valoresInfracoes);
			}
		}catch (Exception e) {
			Global.Log(_context, "AulaDAO - Erro ao gravar infracoes. Erro: " + e.getMessage());
			Log.e("AulaDAO","AulaDAO - Erro ao gravar infracoes. Erro: " + e.getMessage());
		}
    }
    
    private void informaInfracoesCometidasDuranteAula(List<Infracao> infracoes, Aula aula, SQLiteDatabase db){
		for (Infracao i : infracoes) {
			if(i.isReconhecido()) {
				ContentValues valores = new ContentValues();
				valores.put("reconhecido", true);
				valores.put("data", i.getMomentoDaOcorrencia().getTimeInMillis());
				
				db.update(TABELA_INFRACOES, valores, "id=" + aula.getId() + " and codigo=?", new String[] { i.getCodigo() });				
			}
		}
    }
    
	/**
	 * Appends one location point to the lesson in its own short transaction. The aula must already
	 * have its database id from adiciona. Errors are logged and swallowed, so a point that is not
	 * saved does not interrupt the caller.
	 */
	public void adicionaLocalizacoesDaAula(Localizacao localizacao, Aula aula) {
		SQLiteDatabase db = null;
		try{
			db = getWritableDatabase();
			db.beginTransaction();
			
			ContentValues valores = new ContentValues();
			valores.put("latitude", localizacao.getLatLng().latitude);
			valores.put("longitude", localizacao.getLatLng().longitude);
			valores.put("velocidadeInstantanea", localizacao.getVelocidadeInstantanea());
			// data is stored as epoch milliseconds. It is the column the location reads sort by
			// and the one haAulaNaoFinalizadaNosUltimos10minutosParaUsuario compares with the
			// current time.
			valores.put("data", localizacao.getData().getTimeInMillis());
			valores.put("aula_id", aula.getId());
			
			db.insert(TABELA_LOCALIZACAO, null, valores);			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Global.Log(_context, "AulaDAO - Erro ao gravar localizacoes. Erro: " + e.getMessage());
			Log.e("AulaDAO","AulaDAO - Erro ao gravar localizacoes. Erro: " + e.getMessage());
		} finally {
			if(db!= null) {
				db.endTransaction();
			}
		}
	}
 
    /**
     * Follows the same pattern as adicionaInfracoesDaAula. Rows start unrecognised with NULL data
     * and share the caller's transaction, and an exception is logged and ends the loop early.
     */
    private void adicionaComportamentosDaAula(List<Comportamento> comportamentos, Aula aula, SQLiteDatabase db){
    	try {
			for (Comportamento c : comportamentos) {
				ContentValues valoresComportamentos = new ContentValues();
				valoresComportamentos.put("codigo", c.getCodigo());
				valoresComportamentos.put("nome", c.getNome());
				valoresComportamentos.put("aula_id", aula.getId());
				
				db.insert(TABELA_COMPORTAMENTOS, null, valoresComportamentos);
			}
		}catch (Exception e) {
			Global.Log(_context, "AulaDAO - Erro ao gravar comportamentos. Erro: " + e.getMessage());
			Log.e("AulaDAO","AulaDAO - Erro ao gravar comportamentos. Erro: " + e.getMessage());
		}
    }
    
    /**
     * For each behaviour in the list whose flag is set, marks matching rows as recognised with its
     * time, choosing rows by aula_id and codigo on the caller's connection. All rows of the lesson
     * with that codigo get the same data. Unrecognised entries are left unchanged here, unlike
     * informaComportamentoDuranteAula, which resets them.
     */
    public void informaComportamentosDuranteAula(List<Comportamento> comportamentos, Aula aula, SQLiteDatabase db) {
		for (Comportamento comportamento : comportamentos) {
			if(comportamento.isReconhecido()) {
				ContentValues valores = new ContentValues();
				
				valores.put("reconhecido", true);
				valores.put("data", comportamento.getMomentoDaOcorrencia().getTimeInMillis());
				
				db.update(TABELA_COMPORTAMENTOS, valores, "aula_id=" + aula.getId() + " and codigo=?", new String[] { comportamento.getCodigo() });				
			}
		}
    }
    
    /**
     * Stores a new photo row with enviada at its default 0 and no url. getTipoFoto() must be
     * non-null, because its name() is what getAula later parses with TipoFoto.valueOf. Errors are
     * logged and not rethrown.
     */
    public void adicionaCapturaParaAula(Captura captura, Aula aula){
    	SQLiteDatabase db = null;
    	try {
			db = getWritableDatabase();
			db.beginTransaction();
			
			ContentValues valores = new ContentValues();
			valores.put("nomeArquivo", captura.getNomeDoArquivo());
			valores.put("caminhoFoto", captura.getImagemPath());
			valores.put("hash", captura.getHash());
			valores.put("tipoFoto", captura.getTipoFoto().name());
			valores.put("aula_id", aula.getId());
			
			db.insert(TABELA_FOTOS, null, valores);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Global.Log(_context, "AulaDAO - Erro ao gravar captura. Erro: " + e.getMessage());
			Log.e("AulaDAO","AulaDAO - Erro ao gravar captura. Erro: " + e.getMessage());
		} finally {
			if(db!= null) {
				db.endTransaction();
			}
		}
    }
    
    public void adicionaNovoComportamento(Comportamento comportamento, Aula aula){
    	SQLiteDatabase db = null;
    	try {
			db = getWritableDatabase();
			db.beginTransaction();
			
			// A row is inserted, recognised and with its occurrence time, only for a recognised
			// behaviour whose codigo equals "199". Anything else leaves the table unchanged, and
			// the empty transaction still commits. A recognised behaviour with a null codigo
			// throws at equals, and the exception is caught and logged.
			if(comportamento.isReconhecido() &&comportamento.getCodigo().equals("199")) {
				ContentValues valores = new ContentValues();
				valores.put("codigo", comportamento.getCodigo());
				valores.put("nome", comportamento.getNome());
				valores.put("aula_id", aula.getId());
				valores.put("data", comportamento.getMomentoDaOcorrencia().getTimeInMillis());
				valores.put("reconhecido", 1);
				
				db.insert(TABELA_COMPORTAMENTOS, null, valores);
			}
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Global.Log(_context, "AulaDAO - Erro ao gravar comportamentos. Erro: " + e.getMessage());
			Log.e("AulaDAO","AulaDAO - Erro ao gravar comportamentos. Erro: " + e.getMessage());
		} finally {
			if(db!= null) {
				db.endTransaction();
			}
		}
    }

	/**
	 * Updates one infraction row chosen by both aula_id and the infraction's own id, so the object
	 * must carry the id loaded from the database, for example by getAula. When recognised, data
	 * becomes the occurrence time in epoch milliseconds and reconhecido becomes 1. Otherwise both
	 * are reset to 0. Errors are logged and not rethrown.
	 */
	public void atualizaInfracaoCometidaDuranteAula(Aula aula, Infracao infracao){
		SQLiteDatabase db = null;
		String sql;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			
			if(infracao.isReconhecido()) {
				sql = "UPDATE " + TABELA_INFRACOES
						+" SET data = " + infracao.getMomentoDaOcorrencia().getTimeInMillis() + ", reconhecido = 1" 
						+" WHERE aula_id=" + aula.getId() + " AND id=" + infracao.getId() + " ;";
			} else {
				sql = "UPDATE " + TABELA_INFRACOES
						+" SET data = 0, reconhecido = 0" 
						+" WHERE aula_id=" + aula.getId() + " AND id=" + infracao.getId() + " ;";				
			}
			db.execSQL(sql);
	
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Global.Log(_context, "AulaDAO - Erro ao gravar captura. Erro: " + e.getMessage());
			Log.e("AulaDAO","AulaDAO - Erro ao gravar captura. Erro: " + e.getMessage());
		} finally {
			if(db!= null) {
				db.endTransaction();
			}
		}
    }
	
	/**
	 * Applies the same rule as atualizaInfracaoCometidaDuranteAula to one behaviour row chosen by
	 * aula_id and id. Unlike informaComportamentosDuranteAula, an unrecognised behaviour is reset
	 * here to data 0 and reconhecido 0.
	 */
	public void informaComportamentoDuranteAula(Aula aula, Comportamento comportamento){
		SQLiteDatabase db = null;
		String sql;
		try {
			db = getWritableDatabase();
			db.beginTransaction();

			if(comportamento.isReconhecido()) {
				sql = "UPDATE " + TABELA_COMPORTAMENTOS
						+" SET data = " + comportamento.getMomentoDaOcorrencia().getTimeInMillis() + ", reconhecido = 1" 
						+" WHERE aula_id=" + aula.getId() + " AND id=" + comportamento.getId() + " ;";
			} else {
				sql = "UPDATE " + TABELA_COMPORTAMENTOS
						+" SET data = 0, reconhecido = 0" 
						+" WHERE aula_id=" + aula.getId() + " AND id=" + comportamento.getId() + " ;";				
			}
			db.execSQL(sql);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Global.Log(_context, "AulaDAO - Erro ao gravar captura. Erro: " + e.getMessage());
			Log.e("AulaDAO","AulaDAO - Erro ao gravar captura. Erro: " + e.getMessage());
		} finally {
			if(db!= null){
				db.endTransaction();
			}
		}
    }

}
