/*
 * Holds the summary read from one payment file: norm, schema, currency, presenter identity,
 * payments, totals, an error code with its text and a list of validation results. When the flag is
 * set, presenter and payment identifiers are split by position into a NIF and a suffix. Setting
 * the payments array merges entries with the same identifier and account and overwrites the
 * payment count with the merged length, so a count set before setPagos is lost. toString needs
 * norma, importeTotal and importeMayor to be non-null.
 */
package com.qualadex.editran.DatosFicheros;

import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.FileValidationsTO;
import com.qualadex.editran.utilidades.Normas;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DatosLeidos {

	private Normas norma = null;
	private String xsd = null;
	private String moneda = null;
		
	private String idPres = "", nifPres = "", sufijoPres = "";
	/**
	 * One payer entry: its identifier, split NIF and suffix, account, transfer type and movement
	 * count.
	 */
	public class Pago {

		private String idFiguraPago = "", nif = "", sufijo = "", cuenta = "" , tipoTransferencia = "";
		private long nMovimientos = -1;

		public String getIdFiguraPago() {
			return idFiguraPago;
		}
		/**
		 * Splitting depends on length. With 16 or more characters, the suffix is characters 4–6
		 * and the NIF is 7–15. With 12–15, the NIF is the first 9 and the suffix the next 3. With
		 * 9–11, only the NIF is set. With 8 or fewer, or when the flag is false, nif and sufijo
		 * keep their earlier values, initially "".
		 */
		public void setIdFiguraPago(String id, boolean bIsNifSuf) {
			idFiguraPago = id;
			if (!bIsNifSuf) return;
			if (id.length() > 15){
				nif = id.substring(7, 16);
				sufijo = id.substring(4, 7);
			}
			else if (id.length() > 11){
				nif = id.substring(0, 9);
				sufijo = id.substring(9, 12);
			}
			else if (id.length() > 8){
				nif = id.substring(0, 9);
			}		
		}
		public String getNifFiguraPago() {
			return nif;
		}
		public String getSufijoFiguraPago() {
			return sufijo;
		}
		public String getCuenta() {
			return cuenta;
		}
		public void setCuenta(String cuenta) {
			this.cuenta = cuenta;
		}
		public String getTipoTransferencia() {
			return tipoTransferencia;
		}
		public void setTipoTransferencia(String tipoTransferencia) {
			this.tipoTransferencia = tipoTransferencia;
		}
		public long getNMovimientos() {
			return nMovimientos;
		}
		public void setNMovimientos(long nMovimientos) {
			this.nMovimientos = nMovimientos;
		}
		
	}

	/**
	 * -1 stands until a count or amount is set; toString prints it as is.
	 */
	private long nPagos = -1;			
	private Pago [] pagos = null;	
	private BigDecimal importeTotal = BigDecimal.valueOf(-1), importeMayor = BigDecimal.valueOf(-1);
	private Codes error = Codes.OK;
	private String textoError = "";

	private List<FileValidationsTO> lstValidationsTO = new ArrayList<FileValidationsTO>();

	public Normas getNorma() {
		return norma;
	}
	public void setNorma(Normas norma) {
		this.norma = norma;
	}
	public String getMoneda() {
		return moneda;
	}
	public void setMoneda(String moneda) {
		this.moneda = moneda;
	}
	public String getXsd() {
		return xsd;
	}
	public void setXsd(String xsd) {
		this.xsd = xsd;
	}

	public String getIdPresentador() {
		return idPres;
	}
	/**
	 * Uses the same length rules as Pago.setIdFiguraPago, applied to the presenter's NIF and
	 * suffix.
	 */
	public void setIdPresentador(String id, boolean bIsNifSuf) {
		idPres = id;
		if (!bIsNifSuf) return;
		if (id.length() > 15){
			nifPres = id.substring(7, 16);
			sufijoPres = id.substring(4, 7);
		}
		else if (id.length() > 11){
			nifPres = id.substring(0, 9);
			sufijoPres = id.substring(9, 12);
		}
		else if (id.length() > 8){
			nifPres = id.substring(0, 9);
		}
	}
	public String getNifPresentador() {
		return nifPres;
	}
	public String getSufijoPresentador() {
		return sufijoPres;
	}

	public BigDecimal getImporteTotal() {
		return importeTotal;
	}
	public void setImporteTotal(BigDecimal importeTotal) {
		this.importeTotal = importeTotal;
	}

	public long getNPagos() {
		return nPagos;
	}
	public void setNPagos(long nPagos) {
		this.nPagos = nPagos;
	}
	public 	Pago [] getPagos() {
		return pagos;
	}
	public void setPagos(Pago [] pagos) {
		// Stores the merged array rather than the one passed in, and a null or empty array becomes
		// null.
		this.pagos = quitaPagosRepetidos(pagos);
	}

	// Agrupa los pagos con igual figura de pago y cuenta, sumando sus movimientos
	private Pago [] quitaPagosRepetidos(Pago [] pagos){
		// On null or empty input, nPagos is left unchanged.
		if (pagos == null || pagos.length == 0) {
			return null;
		}else {
			List<DatosLeidos.Pago> arrPagos = new ArrayList<>();
			// The first payment seeds the result, and later ones are merged into whichever kept
			// entry matches first.
			arrPagos.add(pagos[0]);
			for (int nPago = 1; nPago < pagos.length; nPago++) {
				boolean bModificado = false;
				for (int ap = 0; ap < arrPagos.size(); ap++) {
					// Identifier and account must match exactly, including case. For example,
					// A/acc1 with 3 movements, B/acc1 with 2 and A/acc1 with 4 give A/acc1 with 7
					// and B/acc1 with 2.
					if (pagos[nPago].getIdFiguraPago().contentEquals(arrPagos.get(ap).getIdFiguraPago()) &&
						pagos[nPago].getCuenta().contentEquals(arrPagos.get(ap).getCuenta())){
							
							long movimientosNuevos = pagos[nPago].getNMovimientos();
							long movimientosAcumulados = arrPagos.get(ap).getNMovimientos();
							
							// Mutates the kept Pago object itself, so the caller's instance from
							// the input array also changes.
							arrPagos.get(ap).setNMovimientos(movimientosNuevos + movimientosAcumulados);
						bModificado = true;
						break; 
					}
				}
				if (!bModificado){
					arrPagos.add(pagos[nPago]);					
				}
			}
			
			Pago [] pagosDefinitivos = new Pago[arrPagos.size()];
			for (int nPago = 0; nPago < arrPagos.size(); nPago++) {
				pagosDefinitivos[nPago] = arrPagos.get(nPago);
			}
			
			// Keeps nPagos equal to the number of distinct payments after merging.
			this.setNPagos(pagosDefinitivos.length);

			return pagosDefinitivos;
		}
			
	}

	public BigDecimal getImporteMayor() {
		return importeMayor;
	}
	public void setImporteMayor(BigDecimal importeMayor) {
		this.importeMayor = importeMayor;
	}
	public Codes getError() {
		return error;
	}
	public void setError(Codes error) {
		this.error = error;
	}

	public String getLiteralError() {
		return textoError;
	}
	public void setLiteralError(String textoError) {
		this.textoError = textoError;
	}

	@Override
	public String toString() {
		// getNorma() is dereferenced directly, so calling this before setNorma throws.
		String strPrint = 
			" Norma=" + getNorma().getCodigo() + "\n" +
			" Descriptivo norma=" + getNorma().getDescripcion() + "\n" +
			" Esquema=" + getXsd() + "\n" +
			" Id. Presentador=" + getIdPresentador() + "\n" +
			" NIF Presentador=" + getNifPresentador() + "\n" +
			" Sufijo Presentador=" + getSufijoPresentador() + "\n" +
			" Número Pagos=" + getNPagos() + "\n" +
			" Moneda=" + getMoneda() + "\n";			

		if (getPagos() != null) {
			int nP = 0;
			for (Pago pago : getPagos()) {
				strPrint += " Pago " + (nP + 1) + ":\n";
				strPrint += "         Id. Figura Pago=" + pago.getIdFiguraPago() + "\n";
				strPrint += "         NIF Figura Pago=" + pago.getNifFiguraPago() + "\n";
				strPrint += "         Sufijo Figura Pago=" + pago.getSufijoFiguraPago() + "\n";
				strPrint += "         Cuenta=" + pago.getCuenta() + "\n";
				// The transfer type is printed only for the TRANSFERENCIAS norm.
				if (getNorma().equals(Normas.TRANSFERENCIAS)) {
					strPrint += "         Tipo Transferencia=" + pago.getTipoTransferencia() + "\n";
				}
				strPrint += "         Movimientos=" + pago.getNMovimientos() + "\n";
				++nP;
			}
		}

		// Both amounts default to -1, and a null set through their setters makes this throw.
		strPrint += " Importe Total=" + getImporteTotal().toString() + "\n";
		strPrint += " Importe Mayor=" + getImporteMayor().toString() + "\n";

		return strPrint;
	}
	
	public List<FileValidationsTO> getLstValidationsTO() {
		return lstValidationsTO;
	}
	/**
	 * Stores the given list by reference; getLstValidationsTO returns that same list.
	 */
	public void setLstValidationsTO(List<FileValidationsTO> lstValidationsTO) {
		this.lstValidationsTO = lstValidationsTO;
	}


}
