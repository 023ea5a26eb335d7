/*
 * Copies rows from the external DBFC SQL Server database whose data_real_descarte falls inside a
 * range given as action parameters into new AD_TSFTFV records. doAction builds one parameterized
 * query over lot, farm, shed, group, location, catching crew, technician and weight-view tables,
 * binds the two bounds, and saves one record per result row with its 14 fields filled by column
 * position. Driver and SQL errors become the action's return message, and the JDBC resources are
 * closed in reverse order.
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

public class ConexaoSqlServer implements AcaoRotinaJava {
    
	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		// Uses the same dbfc.url property and fallback URL as BuscaLaudoFrango, so both actions
		// read the same database unless the property is set.
		String connectionUrl = System.getProperty("dbfc.url",
	    	    "jdbc:jtds:sqlserver://192.168.1.10:1433;"
	    	        + "databaseName=DBFC");

	    Connection con = null;
	    PreparedStatement stmt = null;
	    ResultSet rs = null;

	    try {
	        Class.forName("net.sourceforge.jtds.jdbc.Driver");
	        con = DriverManager.getConnection(connectionUrl);
	        
	        StringBuilder mSqlString = new StringBuilder();
	        // Column order here must match the positional reads in the loop below (1 to 14); the
	        // filter and sort at the end of the query depend on data_real_descarte and hora_pega.
	        mSqlString.append("SELECT fcfspav0.data_real_descarte as DTDESCARTE,");
	        mSqlString.append("fcfspav0.hora_pega HORAPEGA,");
	        mSqlString.append("fcfsend0.cod_granja UNIDADE,");
	        mSqlString.append("fcfsend0.cod_grupo NUCLEO,");
	        mSqlString.append("fcfsgal0.cod_galpao AVIARIO,");
	        mSqlString.append("fcfspav0.idade IDADE,");
	        mSqlString.append("fcfspav0.cod_sexo SEXO,");
	        mSqlString.append("fcfspav0.peso PESO,");
	        mSqlString.append("fcfsloc0.nom_abrev LOCALIDADE,");
	        mSqlString.append("fcfsgru0.dist_abatedouro KM,");
	        mSqlString.append("fcfscpe0.nom_pegador PEGA,");
	        mSqlString.append("fcfsres0.nom_responsavel TECNICO,");
	        mSqlString.append("fcfspav0.qtd_ajustada QTDPEGA, ");
	        mSqlString.append("fcfspav0.data_pega DHPEGA ");
	        mSqlString.append("FROM DBFC.UFC.fcfscpe0 fcfscpe0,");
	        mSqlString.append("DBFC.UFC.fcfscri0 fcfscri0,");
	        mSqlString.append("DBFC.UFC.fcfsend0 fcfsend0,");
	        mSqlString.append("DBFC.UFC.fcfsgal0 fcfsgal0,");
	        mSqlString.append("DBFC.UFC.fcfsgra0 fcfsgra0,");
	        mSqlString.append("DBFC.UFC.fcfsgru0 fcfsgru0,");
	        mSqlString.append("DBFC.UFC.fcfsloc0 fcfsloc0,");
	        mSqlString.append("DBFC.UFC.fcfslot0 fcfslot0,");
	        mSqlString.append("DBFC.UFC.fcfspav0 fcfspav0,");
	        mSqlString.append("DBFC.UFC.fcfsres0 fcfsres0,");
	        // fcfstra0 contributes no column; its join on cod_tratamento only drops lots whose
	        // treatment code has no match there.
	        mSqlString.append("DBFC.UFC.fcfstra0 fcfstra0,");
	        mSqlString.append("DBFC.UFC.FCFVPesosAbate FCFVPesosAbate ");
	        mSqlString.append("WHERE fcfsgru0.cod_local = fcfsloc0.cod_local ");
	        mSqlString.append("AND fcfspav0.equipe_pegador = fcfscpe0.cod_pegador ");
	        mSqlString.append("AND fcfsend0.nro_lote = fcfspav0.nro_lote ");
	        mSqlString.append("AND fcfsgra0.cod_granja = fcfsend0.cod_granja ");
	        mSqlString.append("AND fcfsgra0.cod_local = fcfsend0.cod_local ");
	        mSqlString.append("AND fcfsgra0.cod_criador_proprietario = fcfscri0.cod_criador ");
	        mSqlString.append("AND FCFVPesosAbate.nro_lote = fcfsend0.nro_lote ");
	        mSqlString.append("AND FCFVPesosAbate.cod_granja = fcfsgra0.cod_granja ");
	        mSqlString.append("AND FCFVPesosAbate.cod_granja = fcfsgru0.cod_granja ");
	        mSqlString.append("AND FCFVPesosAbate.nro_lote = fcfspav0.nro_lote ");
	        mSqlString.append("AND fcfsres0.cod_responsavel = fcfsgra0.cod_responsavel ");
	        mSqlString.append("AND fcfslot0.nro_lote = fcfsend0.nro_lote ");
	        mSqlString.append("AND fcfslot0.nro_lote = fcfspav0.nro_lote ");
	        mSqlString.append("AND fcfslot0.nro_lote = FCFVPesosAbate.nro_lote ");
	        mSqlString.append("AND fcfslot0.cod_criador = fcfscri0.cod_criador ");
	        mSqlString.append("AND fcfstra0.cod_tratamento = fcfslot0.cod_tratamento ");
	        mSqlString.append("AND fcfsgal0.cod_granja = fcfsgru0.cod_granja ");
	        mSqlString.append("AND fcfsgru0.cod_grupo = fcfsgal0.cod_grupo ");
	        mSqlString.append("AND fcfsgru0.cod_local = fcfsgal0.cod_local ");
	        mSqlString.append("AND fcfsend0.cod_galpao = fcfsgal0.cod_galpao ");
	        // Both bounds are inclusive, so a row dated exactly DTDESCARTEINI or DTDESCARTEFIN is
	        // returned; the extra parentheses do not change the logic.
	        mSqlString.append("AND ((fcfspav0.data_real_descarte >= ? ");
	        mSqlString.append("And fcfspav0.data_real_descarte <= ?)) ");
	        // The loop therefore saves records in ascending hora_pega order.
	        mSqlString.append("ORDER BY fcfspav0.hora_pega ");
	        
	        
	        stmt = con.prepareStatement(mSqlString.toString());
	        // Period bounds are bound as parameters, not concatenated into the SQL
	        stmt.setObject(1, contexto.getParam("DTDESCARTEINI"));
	        // setObject passes each value as given and lets the driver pick the SQL type from its
	        // Java class; the start bound fills the >= placeholder and the end bound fills the <=
	        // one.
	        stmt.setObject(2, contexto.getParam("DTDESCARTEFIN"));
            rs = stmt.executeQuery();
            
            while(rs.next()) {
				Registro vo = contexto.novaLinha("AD_TSFTFV");
				
				vo.setCampo("DTDESCARTE",rs.getString(1));				
				vo.setCampo("HORAPEGA",rs.getString(2));				
				vo.setCampo("UNIDADE",rs.getString(3));				
				vo.setCampo("NUCLEO",rs.getString(4));				
				vo.setCampo("AVIARIO",rs.getString(5));
				// getInt and getDouble return 0 for SQL NULL, so a missing age, weight, distance
				// or quantity is stored as 0 rather than left empty, while text columns read with
				// getString stay null.
				vo.setCampo("IDADE",rs.getInt(6));
				vo.setCampo("SEXO",rs.getString(7));
				vo.setCampo("PESO",rs.getDouble(8));
				vo.setCampo("LOCALIDADE",rs.getString(9));
				vo.setCampo("KM",rs.getDouble(10));
				vo.setCampo("PEGA",rs.getString(11));
				vo.setCampo("TECNICO",rs.getString(12));
				vo.setCampo("QTDPEGA",rs.getDouble(13));
				vo.setCampo("DHPEGA",rs.getString(14));
				
				vo.save();
			}
	        
	    }
	    catch (ClassNotFoundException | SQLException e) {
			// Only ClassNotFoundException and SQLException are reported here; records already
			// saved in the loop are left in place by this code.
			contexto.setMensagemRetorno("Erro de conexão: "+e.getMessage());
		}
	    finally {
	        // Closing in reverse order of opening, each close guarded separately, means a failed
	        // close of one resource still lets the rest be released.
	        if (rs != null) try { rs.close(); } catch(SQLException e) {}
	        if (stmt != null) try { stmt.close(); } catch(SQLException e) {}
	        if (con != null) try { con.close(); } catch(SQLException e) {}
	    }
		
	}
	
    
}
