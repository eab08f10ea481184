/*
 * Builds an enemy team from the packed team table. The constructor records which team to load, and
 * loadTeam reads that team's record from GameData.teamData through readTeam, which turns each
 * listed unit type into its own Enemy.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class CavalryUnit extends GameBoard {
   public CavalryUnit(int teamId) {
      // readTeam reads teamId again from the first short of the record.
      this.teamId = (short)teamId;
   }

   public String toString() {
      return "敌方队伍" + this.teamId;
   }

   /**
    * Must run after construction, because readTeam uses the teamId set there to find where the
    * record starts.
    */
   public void loadTeam() {
      ByteArrayInputStream stream = new ByteArrayInputStream(GameData.teamData);
      this.readTeam(stream);
   }

   public void readTeam(ByteArrayInputStream teamData) {
      DataInputStream input = new DataInputStream(teamData);

      try {
         // teamOffsets is indexed by team id and gives the record's byte offset in teamData.
         input.skip(UnitDataLoader.teamOffsets[this.teamId]);
         this.teamId = input.readShort();
         this.unitCount = input.readShort();
         this.unitTypes = new short[this.unitCount];

         for(int i = 0; i < this.unitCount; ++i) {
            this.unitTypes[i] = input.readShort();
         }

         this.units = new Enemy[this.unitCount];
         input.close();
         input = null;
      } catch (IOException ie) {
      }

      // The templates are indexed by unit type id, so a team listing one type twice still gets two
      // separate Enemy objects copied from the same template.
      Enemy[] templates = GameData.createEnemies(MathUtil.copyShorts(this.unitTypes, true));

      for(int i = 0; i < this.unitTypes.length; ++i) {
         this.units[i] = new Enemy(templates[this.unitTypes[i]]);
      }

      MathUtil.clearArray(templates);
      templates = null;
   }

   public BattleUnit createUnit(int flags) {
      return null;
   }
}
