/*
 * An action-button routine that copies rows from an external SQL Server database, reached through
 * the jTDS JDBC driver, into two entity tables through the action context. One connection serves
 * two queries in turn. The first query has no parameters and creates an AD_TSFLFVT record for
 * every lot row it returns. The second query is limited to the discard-date range given as the
 * action parameters DTDESCARTEINI and DTDESCARTEFIN, and creates AD_TSFTFV records in catch-hour
 * order. JDBC and driver-loading errors become the action's return message, and the finally block
 * closes every opened resource.
 */
package com.selnedor.custom;

import br.com.sankhya.extensions.actionbutton.AcaoRotinaJava;
import br.com.sankhya.extensions.actionbutton.ContextoAcao;
import br.com.sankhya.extensions.actionbutton.Registro;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The platform calls doAction when the button runs; the class holds no fields, so each run keeps
 * all of its state in local variables.
 */
public class AcoesFrangoVivo implements AcaoRotinaJava {

    @Override
    public void doAction(ContextoAcao contexto) throws Exception {    	
        // Setting the dbfc.url system property points the routine at another server without
        // changing the code; the literal is used only when that property is absent.
        String connectionUrl = System.getProperty("dbfc.url", "jdbc:jtds:sqlserver://192.168.1.10:1433;databaseName=DBFC");

        // These are declared outside the try so the finally block can reach them; a null means
        // that resource was never opened.
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

    	PreparedStatement stmtPegas = null;
    	ResultSet rsPegas = null;
    	
        try {
            // Loading the driver class registers jTDS with DriverManager before getConnection
            // runs; a missing driver jar surfaces as ClassNotFoundException in the catch below.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            con = DriverManager.getConnection(connectionUrl);

            StringBuilder mSqlString = new StringBuilder();		
    		
    		// In SQL Server, + between character values concatenates, so a granja code 'G1' and a
    		// galpão code '03' would yield 'G1 AVIARIO 03'.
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
    		// convert(varchar, ...) sends these numbers as text formatted by the server, so
    		// getString below receives that text as-is.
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
    		// SUBSTRING is 1-based, so CAMPO_1 is split into positions 1-70, 71-140 and 141-210;
    		// text past 210 is dropped, and a shorter value yields shorter or empty slices.
    		mSqlString.append("SUBSTRING(FCFSABS0.CAMPO_1, 1, 70) AS OBS_1,");
    		mSqlString.append("SUBSTRING(FCFSABS0.CAMPO_1, 71, 70) AS OBS_2,");
    		mSqlString.append("SUBSTRING(FCFSABS0.CAMPO_1, 141, 70) AS OBS_3,");
    		mSqlString.append("SUBSTRING(FCFSABS0.CAMPO_2, 1, 30) AS OBS_MEDICAMENTO,");
    		mSqlString.append("SUBSTRING(FCFSABS0.CAMPO_3, 1, 20) AS OBS_CARENCIA,");
    		// Adding integers to a datetime in SQL Server adds days, so a lot housed on day D with
    		// IDADE 42 gives D + 43.
    		mSqlString.append("FCFSLOT0.DAT_INICIAL_ALOJAMENTO + FCFSABS0.IDADE + 1 AS SUSPENSAO_MEDICAMENTO,");
    		mSqlString.append("FCFSALO0.GTA,");
    		mSqlString.append("FCFSALO0.COD_FORNECEDOR, ");
    		mSqlString.append("FCFSFOR0.NOM_FORNECEDOR, ");
    		mSqlString.append("FCFSGRA0.CGC_CPF_CRIADOR, ");
    		mSqlString.append("FCFSLOT0.NRO_LOTE, ");
    		mSqlString.append("FCFSEND0.COD_GRANJA, ");
    		mSqlString.append("FCFSGAL0.COD_GALPAO AS GALPAO ");                
    		// Comma joins place every join condition in the WHERE clause, so each listed table or
    		// view must keep a condition there, or the result multiplies rows. Only lots present
    		// in both FCFVLOTES_NAO_FECHADOS and FCFVMAIORFORNECEDORLOTE produce rows.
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
            mSqlString.append("DBFC.UFC.FCFVLOTES_NAO_FECHADOS FCFVLOTES_NAO_FECHADOS, ");
            mSqlString.append("DBFC.UFC.FCFVMAIORFORNECEDORLOTE FCFVMAIORFORNECEDORLOTE ");
            // This query takes no parameters, so every run copies all matching rows, whatever the
            // action's date parameters are.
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
         
            // These equalities tie each lot-keyed table and view to the same NRO_LOTE.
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
            // A galpão is matched on its code, granja, group and local together, so equal galpão
            // codes in different groups are kept apart.
            mSqlString.append("AND FCFSGAL0.COD_GALPAO = FCFSEND0.COD_GALPAO ");
            mSqlString.append("AND FCFSGAL0.COD_GRANJA = FCFSGRA0.COD_GRANJA ");
            mSqlString.append("AND FCFSGAL0.COD_GRANJA = FCFSGRU0.COD_GRANJA ");
            mSqlString.append("AND FCFSGAL0.COD_GRUPO = FCFSEND0.COD_GRUPO ");
            mSqlString.append("AND FCFSGAL0.COD_GRUPO = FCFSGRU0.COD_GRUPO ");
            mSqlString.append("AND FCFSGAL0.COD_LOCAL = FCFSGRU0.COD_LOCAL ");

            
            // A plain Statement is enough here because the SQL contains no placeholders.
            stmt = con.createStatement();
            rs = stmt.executeQuery(mSqlString.toString());

            // getString indexes 1 to 34 follow the SELECT order exactly, so adding or reordering a
            // selected column means shifting every later index.
            while (rs.next()) {
                Registro vo = contexto.novaLinha("AD_TSFLFVT");
                vo.setCampo("UNIDADE", rs.getString(1));
                vo.setCampo("PROPRIETARIO", rs.getString(2));
                vo.setCampo("PROPRIEDADE", rs.getString(3));
                vo.setCampo("MUNICIPIO", rs.getString(4));
                vo.setCampo("QTD_AVES_ALOJADAS", rs.getString(5));
                vo.setCampo("ESTADO", rs.getString(6));
                vo.setCampo("DES_ABREV", rs.getString(7));
                vo.setCampo("DAT_INICIAL_ALOJAMENTO", rs.getString(8)); 
                vo.setCampo("DES_SEXO", rs.getString(9));
                vo.setCampo("AVES_FINAL", rs.getString(10));
				vo.setCampo("PESO_FINAL", rs.getString(11));
				vo.setCampo("RISCO", rs.getString(12));
				vo.setCampo("DERMATOSE", rs.getString(13));
				vo.setCampo("AEROSACULITE", rs.getString(14));
				vo.setCampo("CALO", rs.getString(15));
				vo.setCampo("IRRITACAO", rs.getString(16));
				vo.setCampo("DATA_ABATE", rs.getString(17));
				vo.setCampo("DATA_PEGA", rs.getString(18));
				vo.setCampo("HORA_PEGA", rs.getString(19));
				vo.setCampo("DATA_RACAO", rs.getString(20));
				vo.setCampo("HORA_RACAO", rs.getString(21));
				vo.setCampo("OBS_1", rs.getString(22));
				vo.setCampo("OBS_2", rs.getString(23));
				vo.setCampo("OBS_3", rs.getString(24));
				vo.setCampo("OBS_MEDICAMENTO", rs.getString(25));
				vo.setCampo("OBS_CARENCIA", rs.getString(26));
				vo.setCampo("SUSPENSAO_MEDICAMENTO", rs.getString(27));
				vo.setCampo("GTA", rs.getString(28));
				vo.setCampo("COD_FORNECEDOR", rs.getString(29));
				vo.setCampo("NOM_FORNECEDOR", rs.getString(30));
				vo.setCampo("CGC_CPF_CRIADOR", rs.getString(31));
				vo.setCampo("NRO_LOTE", rs.getString(32));
				vo.setCampo("COD_GRANJA", rs.getString(33));
				vo.setCampo("GALPAO", rs.getString(34)); 
                // Each record is saved as soon as its fields are set, so a failure part-way
                // through leaves the earlier rows already passed to save.
                vo.save();

            } 
            
            
            StringBuilder mSqlString2 = new StringBuilder();
            
            mSqlString2.append("SELECT fcfspav0.data_real_descarte as DTDESCARTE,");
            mSqlString2.append("fcfspav0.hora_pega HORAPEGA,");
            mSqlString2.append("fcfsend0.cod_granja UNIDADE,");
            mSqlString2.append("fcfsend0.cod_grupo NUCLEO,");
            mSqlString2.append("fcfsgal0.cod_galpao AVIARIO,");
            mSqlString2.append("fcfspav0.idade IDADE,");
            mSqlString2.append("fcfspav0.cod_sexo SEXO,");
            mSqlString2.append("fcfspav0.peso PESO,");
            mSqlString2.append("fcfsloc0.nom_abrev LOCALIDADE,");
            // The aliases here follow the AD_TSFTFV field names set below, although reading is by
            // column position, not by alias.
            mSqlString2.append("fcfsgru0.dist_abatedouro KM,");
            mSqlString2.append("fcfscpe0.nom_pegador PEGA,");
            mSqlString2.append("fcfsres0.nom_responsavel TECNICO,");
            mSqlString2.append("fcfspav0.qtd_ajustada QTDPEGA, ");
            mSqlString2.append("fcfspav0.data_pega DHPEGA ");
            mSqlString2.append("FROM DBFC.UFC.fcfscpe0 fcfscpe0,");
            mSqlString2.append("DBFC.UFC.fcfscri0 fcfscri0,");
            mSqlString2.append("DBFC.UFC.fcfsend0 fcfsend0,");
            mSqlString2.append("DBFC.UFC.fcfsgal0 fcfsgal0,");
            mSqlString2.append("DBFC.UFC.fcfsgra0 fcfsgra0,");
            mSqlString2.append("DBFC.UFC.fcfsgru0 fcfsgru0,");
            mSqlString2.append("DBFC.UFC.fcfsloc0 fcfsloc0,");
            mSqlString2.append("DBFC.UFC.fcfslot0 fcfslot0,");
            mSqlString2.append("DBFC.UFC.fcfspav0 fcfspav0,");
            mSqlString2.append("DBFC.UFC.fcfsres0 fcfsres0,");
            // fcfstra0 and fcfscri0 supply no selected column; they only filter, so a lot whose
            // treatment or creator has no match yields no row.
            mSqlString2.append("DBFC.UFC.fcfstra0 fcfstra0,");
            mSqlString2.append("DBFC.UFC.FCFVPesosAbate FCFVPesosAbate ");
            mSqlString2.append("WHERE fcfsgru0.cod_local = fcfsloc0.cod_local ");
            mSqlString2.append("AND fcfspav0.equipe_pegador = fcfscpe0.cod_pegador ");
            mSqlString2.append("AND fcfsend0.nro_lote = fcfspav0.nro_lote ");
            mSqlString2.append("AND fcfsgra0.cod_granja = fcfsend0.cod_granja ");
            mSqlString2.append("AND fcfsgra0.cod_local = fcfsend0.cod_local ");
            mSqlString2.append("AND fcfsgra0.cod_criador_proprietario = fcfscri0.cod_criador ");
            mSqlString2.append("AND FCFVPesosAbate.nro_lote = fcfsend0.nro_lote ");
            mSqlString2.append("AND FCFVPesosAbate.cod_granja = fcfsgra0.cod_granja ");
            mSqlString2.append("AND FCFVPesosAbate.cod_granja = fcfsgru0.cod_granja ");
            mSqlString2.append("AND FCFVPesosAbate.nro_lote = fcfspav0.nro_lote ");
            mSqlString2.append("AND fcfsres0.cod_responsavel = fcfsgra0.cod_responsavel ");
            mSqlString2.append("AND fcfslot0.nro_lote = fcfsend0.nro_lote ");
            mSqlString2.append("AND fcfslot0.nro_lote = fcfspav0.nro_lote ");
            mSqlString2.append("AND fcfslot0.nro_lote = FCFVPesosAbate.nro_lote ");
            mSqlString2.append("AND fcfslot0.cod_criador = fcfscri0.cod_criador ");
            mSqlString2.append("AND fcfstra0.cod_tratamento = fcfslot0.cod_tratamento ");
            mSqlString2.append("AND fcfsgal0.cod_granja = fcfsgru0.cod_granja ");
            mSqlString2.append("AND fcfsgru0.cod_grupo = fcfsgal0.cod_grupo ");
            mSqlString2.append("AND fcfsgru0.cod_local = fcfsgal0.cod_local ");
            mSqlString2.append("AND fcfsend0.cod_galpao = fcfsgal0.cod_galpao ");
            // Both ends of the range are inclusive. When the column carries times, an end
            // parameter of midnight on day X excludes later rows on day X.
            mSqlString2.append("AND ((fcfspav0.data_real_descarte >= ? ");
            mSqlString2.append("And fcfspav0.data_real_descarte <= ?)) ");
            // The ordering by catch hour sets the order in which the AD_TSFTFV records are created
            // and saved.
            mSqlString2.append("ORDER BY fcfspav0.hora_pega ");
            
            // Discard date range comes from the action parameters
            stmtPegas = con.prepareStatement(mSqlString2.toString());
            // setObject passes the parameter objects unchanged and leaves the SQL type to the
            // driver; a null parameter makes its comparison unknown, so the query returns no rows.
            stmtPegas.setObject(1, contexto.getParam("DTDESCARTEINI"));
            stmtPegas.setObject(2, contexto.getParam("DTDESCARTEFIN"));
            rsPegas = stmtPegas.executeQuery();
            
            // Each result row becomes one new AD_TSFTFV record, saved at the end of its iteration.
            while (rsPegas.next()) {
                Registro vo = contexto.novaLinha("AD_TSFTFV");
               
                vo.setCampo("DTDESCARTE", rsPegas.getString(1));
                vo.setCampo("HORAPEGA", rsPegas.getString(2));
                vo.setCampo("UNIDADE", rsPegas.getString(3));
                vo.setCampo("NUCLEO", rsPegas.getString(4));
                vo.setCampo("AVIARIO", rsPegas.getString(5));
                // getInt and getDouble return 0 for SQL NULL, so a missing IDADE, PESO, KM or
                // QTDPEGA is stored as 0, whereas the string columns store null.
                vo.setCampo("IDADE", rsPegas.getInt(6));
                vo.setCampo("SEXO", rsPegas.getString(7));
                vo.setCampo("PESO", rsPegas.getDouble(8));
				vo.setCampo("LOCALIDADE", rsPegas.getString(9));
				vo.setCampo("KM", rsPegas.getDouble(10));
				vo.setCampo("PEGA", rsPegas.getString(11));
				vo.setCampo("TECNICO", rsPegas.getString(12));
				vo.setCampo("QTDPEGA", rsPegas.getDouble(13));
				vo.setCampo("DHPEGA", rsPegas.getString(14));
       
                vo.save();

            } 

        } catch (ClassNotFoundException | SQLException e) {
            // Only driver-loading and JDBC errors become the return message; any other exception,
            // such as one from setCampo or save, leaves doAction after the finally block runs.
            contexto.setMensagemRetorno("Erro de conexão: " + e.getMessage());
        } finally {
            // Fechar recursos na ordem inversa
            if (rsPegas != null) try { rsPegas.close(); } catch (SQLException ignore) {}
            // Each close has its own try, so one failing close does not stop the others from
            // running.
            if (stmtPegas != null) try { stmtPegas.close(); } catch (SQLException ignore) {}
            if (rs != null) try { rs.close(); } catch (SQLException ignore) {}
            if (stmt != null) try { stmt.close(); } catch (SQLException ignore) {}
            // The connection closes last because the statements and result sets above depend on
            // it.
            if (con != null) try { con.close(); } catch (SQLException ignore) {}
        }
    }
}
