/*
 * Copies lot data from an external SQL Server database into new records of AD_TSFLFVT each time
 * the action runs. doAction opens a jTDS connection, runs one fixed query that joins lot, farm,
 * shed, breeder, lineage, sex, supplier and slaughter tables, and turns each result row into a
 * record whose 34 fields are filled by column position and saved at once. Driver and SQL errors
 * become the action's return message, and the JDBC resources are closed in reverse order of
 * opening.
 */
package com.selnedor.custom;

import br.com.sankhya.extensions.actionbutton.AcaoRotinaJava;
import br.com.sankhya.extensions.actionbutton.ContextoAcao;
import br.com.sankhya.extensions.actionbutton.Registro;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class BuscaLaudoFrango implements AcaoRotinaJava {
		
	/**
	 * Reads no parameters from the context, so every call runs the same query and inserts one new
	 * AD_TSFLFVT line per result row; nothing from earlier runs is deleted or matched first.
	 */
	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		// The JDBC URL comes from the dbfc.url system property, so the server can be changed
		// without rebuilding; when the property is unset, the built-in jTDS URL for database DBFC
		// is used.
		String connectionUrl = System.getProperty("dbfc.url",
        	    "jdbc:jtds:sqlserver://192.168.1.10:1433;"
        	        + "databaseName=DBFC");

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            // Loading the jTDS driver class registers it with DriverManager; if the jar is not on
            // the classpath, this throws ClassNotFoundException, which the catch below turns into
            // a return message.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            con = DriverManager.getConnection(connectionUrl);
            
            StringBuilder mSqlString = new StringBuilder();
            // Column order in this SELECT is the contract with the loop below, which reads by
            // position 1 to 34; inserting, removing or reordering a column shifts every later
            // field unless the getString indexes change too. When both codes are character
            // columns, the + joins them around the literal, e.g. farm '12' and shed '3' give '12
            // AVIARIO 3'.
            mSqlString.append("SELECT FCFSEND0.COD_GRANJA + ' AVIARIO ' + FCFSGAL0.COD_GALPAO AS UNIDADE,");
            mSqlString.append("FCFSCRI0.NOM_CRIADOR AS PROPRIETARIO,");
            mSqlString.append("FCFSGRA0.ENDERECO AS PROPRIEDADE,");
            mSqlString.append("FCFSGRA0.MUNICIPIO,");
            mSqlString.append("FCFSLOT0.QTD_AVES_ALOJADAS,");
            mSqlString.append("FCFSGRA0.ESTADO,");
            mSqlString.append("FCFSLIN0.DES_ABREV,");
            mSqlString.append("FCFSLOT0.DAT_INICIAL_ALOJAMENTO, ");
            mSqlString.append("FCFSSEX0.DES_SEXO, ");
            mSqlString.append("FCFSABS0.QTD_AVES AS AVES_FINAL,");
            // CONVERT to varchar with no length yields at most 30 characters in SQL Server, and
            // turns the weight and the five percentages into text before they reach getString.
            mSqlString.append("convert(varchar,FCFSABS0.PESO) AS PESO_FINAL,");
            mSqlString.append("convert(varchar,FCFSABS0.PERC_01) AS RISCO,");
            mSqlString.append("convert(varchar,FCFSABS0.PERC_02) AS DERMATOSE,");
            mSqlString.append("convert(varchar,FCFSABS0.PERC_03) AS AEROSACULITE,");
            mSqlString.append("convert(varchar,FCFSABS0.PERC_04) AS CALO,");
            mSqlString.append("convert(varchar,FCFSABS0.PERC_05) AS IRRITACAO,");
            mSqlString.append("FCFSABS0.DATA AS DATA_ABATE,");
            mSqlString.append("FCFSABS0.DATA_PEGA,");
            mSqlString.append("FCFSABS0.HORA_PEGA,");
            mSqlString.append("FCFSABS0.DATA_RACAO,");
            mSqlString.append("FCFSABS0.HORA_RACAO,");
            // CAMPO_1 is cut into three 70-character slices at offsets 1, 71 and 141, so
            // characters 1–70, 71–140 and 141–210 land in OBS_1 to OBS_3 and anything past 210 is
            // not copied; CAMPO_2 and CAMPO_3 keep only their first 30 and 20 characters.
            mSqlString.append("SUBSTRING(FCFSABS0.CAMPO_1, 1, 70) AS OBS_1,");
            mSqlString.append("SUBSTRING(FCFSABS0.CAMPO_1, 71, 70) AS OBS_2,");
            mSqlString.append("SUBSTRING(FCFSABS0.CAMPO_1, 141, 70) AS OBS_3,");
            mSqlString.append("SUBSTRING(FCFSABS0.CAMPO_2, 1, 30) AS OBS_MEDICAMENTO,");
            mSqlString.append("SUBSTRING(FCFSABS0.CAMPO_3, 1, 20) AS OBS_CARENCIA,");
            // Adding a number to a datetime in SQL Server adds days, so when the housing start
            // date is a datetime this gives start + IDADE + 1 days; for example, a start on the
            // 1st with IDADE 42 gives the 44th day counted from day 1.
            mSqlString.append("FCFSLOT0.DAT_INICIAL_ALOJAMENTO + FCFSABS0.IDADE + 1 AS SUSPENSAO_MEDICAMENTO,");
            mSqlString.append("FCFSALO0.GTA,");
            mSqlString.append("FCFSALO0.COD_FORNECEDOR, ");
            mSqlString.append("FCFSFOR0.NOM_FORNECEDOR, ");
            mSqlString.append("FCFSGRA0.CGC_CPF_CRIADOR, ");
            mSqlString.append("FCFSLOT0.NRO_LOTE, ");
            mSqlString.append("FCFSEND0.COD_GRANJA, ");
            mSqlString.append("FCFSGAL0.COD_GALPAO AS GALPAO ");
            mSqlString.append("FROM DBFC.UFC.FCFSABS0 FCFSABS0,");
            mSqlString.append("DBFC.UFC.FCFSALO0 FCFSALO0, ");
            mSqlString.append("DBFC.UFC.FCFSCRI0 FCFSCRI0, ");
            mSqlString.append("DBFC.UFC.FCFSEND0 FCFSEND0, ");
            mSqlString.append("DBFC.UFC.FCFSFOR0 FCFSFOR0, ");
            mSqlString.append("DBFC.UFC.FCFSGAL0 FCFSGAL0, ");
            mSqlString.append("DBFC.UFC.FCFSGRA0 FCFSGRA0, ");
            mSqlString.append("DBFC.UFC.FCFSGRU0 FCFSGRU0, ");
            mSqlString.append("DBFC.UFC.FCFSLIN0 FCFSLIN0, ");
            mSqlString.append("DBFC.UFC.FCFSLOT0 FCFSLOT0, ");
            mSqlString.append("DBFC.UFC.FCFSSEX0 FCFSSEX0, ");
            // The comma joins act as inner joins, so linking this view on NRO_LOTE keeps only lots
            // that appear in it; a lot absent from the view, or from any other joined table,
            // produces no rows.
            mSqlString.append("DBFC.UFC.FCFVLOTES_NAO_FECHADOS FCFVLOTES_NAO_FECHADOS, ");
            mSqlString.append("DBFC.UFC.FCFVMAIORFORNECEDORLOTE FCFVMAIORFORNECEDORLOTE ");
            mSqlString.append("WHERE FCFSLOT0.NRO_LOTE = FCFSEND0.NRO_LOTE ");
            mSqlString.append("AND FCFSEND0.COD_LOCAL = FCFSGRU0.COD_LOCAL ");
            mSqlString.append("AND FCFSEND0.COD_GRANJA = FCFSGRU0.COD_GRANJA ");
            mSqlString.append("AND FCFSEND0.COD_GRUPO = FCFSGRU0.COD_GRUPO ");
            mSqlString.append("AND FCFSEND0.COD_LOCAL = FCFSGRA0.COD_LOCAL ");
            mSqlString.append("AND FCFSEND0.COD_GRANJA = FCFSGRA0.COD_GRANJA ");
            mSqlString.append("AND FCFSGRA0.COD_CRIADOR_PROPRIETARIO = FCFSCRI0.COD_CRIADOR ");
            mSqlString.append("AND FCFSLOT0.COD_SEXO = FCFSSEX0.COD_SEXO ");
            mSqlString.append("AND FCFSLOT0.COD_LINHAGEM = FCFSLIN0.COD_LINHAGEM ");
            mSqlString.append("AND FCFSLOT0.NRO_LOTE = FCFVMAIORFORNECEDORLOTE.NRO_LOTE ");
            mSqlString.append("AND FCFVMAIORFORNECEDORLOTE.COD_FORNECEDOR = FCFSFOR0.COD_FORNECEDOR ");
            mSqlString.append("AND FCFSABS0.NRO_LOTE = FCFSEND0.NRO_LOTE ");
            mSqlString.append("AND FCFSABS0.NRO_LOTE = FCFSLOT0.NRO_LOTE ");
            mSqlString.append("AND FCFSABS0.NRO_LOTE = FCFVMAIORFORNECEDORLOTE.NRO_LOTE ");
            mSqlString.append("AND FCFVLOTES_NAO_FECHADOS.NRO_LOTE = FCFSABS0.NRO_LOTE ");
            mSqlString.append("AND FCFVLOTES_NAO_FECHADOS.NRO_LOTE = FCFSEND0.NRO_LOTE ");
            mSqlString.append("AND FCFVLOTES_NAO_FECHADOS.NRO_LOTE = FCFSLOT0.NRO_LOTE ");
            mSqlString.append("AND FCFSALO0.NRO_LOTE = FCFSABS0.NRO_LOTE ");
            mSqlString.append("AND FCFSALO0.NRO_LOTE = FCFSEND0.NRO_LOTE ");
            mSqlString.append("AND FCFSALO0.NRO_LOTE = FCFSLOT0.NRO_LOTE ");
            mSqlString.append("AND FCFSALO0.NRO_LOTE = FCFVLOTES_NAO_FECHADOS.NRO_LOTE ");
            mSqlString.append("AND FCFSALO0.NRO_LOTE = FCFVMAIORFORNECEDORLOTE.NRO_LOTE ");
            mSqlString.append("AND FCFSGAL0.COD_GALPAO = FCFSEND0.COD_GALPAO ");
            mSqlString.append("AND FCFSGAL0.COD_GRANJA = FCFSGRA0.COD_GRANJA ");
            mSqlString.append("AND FCFSGAL0.COD_GRANJA = FCFSGRU0.COD_GRANJA ");
            mSqlString.append("AND FCFSGAL0.COD_GRUPO = FCFSEND0.COD_GRUPO ");
            mSqlString.append("AND FCFSGAL0.COD_GRUPO = FCFSGRU0.COD_GRUPO ");
            mSqlString.append("AND FCFSGAL0.COD_LOCAL = FCFSGRU0.COD_LOCAL ");            
            
            stmt = con.createStatement();
            rs = stmt.executeQuery(mSqlString.toString());
            
            while(rs.next()) {
				Registro vo = contexto.novaLinha("AD_TSFLFVT");
				
				// Every column is read with getString, so numbers and dates reach the record in
				// the driver's text form, and SQL NULLs arrive as null.
				vo.setCampo("UNIDADE",rs.getString(1));				
				vo.setCampo("PROPRIETARIO",rs.getString(2));				
				vo.setCampo("PROPRIEDADE",rs.getString(3));				
				vo.setCampo("MUNICIPIO",rs.getString(4));				
				vo.setCampo("QTD_AVES_ALOJADAS",rs.getString(5));				
				vo.setCampo("ESTADO",rs.getString(6));				
				vo.setCampo("DES_ABREV",rs.getString(7));				
				vo.setCampo("DAT_INICIAL_ALOJAMENTO",rs.getString(8));				
				vo.setCampo("DES_SEXO",rs.getString(9));
				vo.setCampo("AVES_FINAL",rs.getString(10));
				vo.setCampo("PESO_FINAL",rs.getString(11));
				vo.setCampo("RISCO",rs.getString(12));
				vo.setCampo("DERMATOSE",rs.getString(13));
				vo.setCampo("AEROSACULITE",rs.getString(14));
				vo.setCampo("CALO",rs.getString(15));
				vo.setCampo("IRRITACAO",rs.getString(16));
				vo.setCampo("DATA_ABATE",rs.getString(17));
				vo.setCampo("DATA_PEGA",rs.getString(18));
				vo.setCampo("HORA_PEGA",rs.getString(19));
				vo.setCampo("DATA_RACAO",rs.getString(20));
				vo.setCampo("HORA_RACAO",rs.getString(21));
				vo.setCampo("OBS_1",rs.getString(22));
				vo.setCampo("OBS_2",rs.getString(23));
				vo.setCampo("OBS_3",rs.getString(24));
				vo.setCampo("OBS_MEDICAMENTO",rs.getString(25));
				vo.setCampo("OBS_CARENCIA",rs.getString(26));
				vo.setCampo("SUSPENSAO_MEDICAMENTO",rs.getString(27));
				vo.setCampo("GTA",rs.getString(28));
				vo.setCampo("COD_FORNECEDOR",rs.getString(29));
				vo.setCampo("NOM_FORNECEDOR",rs.getString(30));
				vo.setCampo("CGC_CPF_CRIADOR",rs.getString(31));
				vo.setCampo("NRO_LOTE",rs.getString(32));
				vo.setCampo("COD_GRANJA",rs.getString(33));
				vo.setCampo("GALPAO",rs.getString(34));			
				
				vo.save();
			}
            
        }
        catch (ClassNotFoundException | SQLException e) {
			// Only driver-loading and SQL failures are caught and reported as the action's return
			// message; this code does not undo rows already saved, and other exceptions propagate
			// out of doAction.
			contexto.setMensagemRetorno("Erro de conexão: "+e.getMessage());
		}
        finally {
            // Closes the result set, then the statement, then the connection, each in its own try,
            // so a failure closing one still lets the others close; close errors are discarded.
            if (rs != null) try { rs.close(); } catch(SQLException e) {}
            if (stmt != null) try { stmt.close(); } catch(SQLException e) {}
            if (con != null) try { con.close(); } catch(SQLException e) {}
        }
		
	}
	
	
}
