/*
 * Converts a dependency-source string of the form "modelId,dimensionId" into a DependenceParams
 * holder and back; the holder's valid flag records whether parsing found exactly two parts.
 */
package kd.epm.epdm.business.integratedmode;

import kd.epm.epbs.common.util.IDUtils;

public class IntegratedModeVariableConfigHelper {

	public static DependenceParams getDependenceParams(String dependSourceIds) {
		String[] split = dependSourceIds.split(",");
		// Exactly two parts are required, e.g. "12,34" gives model 12 and dimension 34, marked
		// valid; "12" or "1,2,3" give null ids, invalid. String.split drops trailing empty parts,
		// so "12," has one part.
		if (split.length == 2) {
			DependenceParams p = new DependenceParams(IDUtils.toLong(split[0]), IDUtils.toLong(split[1]));
			p.setValid(true);
			return p;
		}
		return new DependenceParams(null, null);
	}

	public static String setDependenceId(DependenceParams p) {
		// Null ids render as the text "null" through string concatenation.
		return p.getModelId() + "," + p.getDimensionId();
	}

	public static class DependenceParams {

		private boolean isValid;
		private Long modelId;
		private Long dimensionId;

		public DependenceParams(Long modelId, Long dimensionId) {
			this.modelId = modelId;
			this.dimensionId = dimensionId;
			this.isValid = false;
		}

		public Long getModelId() {
			return modelId;
		}

		public void setModelId(Long modelId) {
			this.modelId = modelId;
		}

		public Long getDimensionId() {
			return dimensionId;
		}

		public void setDimensionId(Long dimensionId) {
			this.dimensionId = dimensionId;
		}

		public boolean isValid() {
			return isValid;
		}

		public void setValid(boolean valid) {
			isValid = valid;
		}
	}

}
