/*
 * Room DAO for filter categories: bulk insert that replaces rows on key conflict, a read of all
 * rows sorted by ascending sequence, and a delete of every row.
 */
package app.filter.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.pelvenia.color.paint.filto.bean.BeanFilterCategory

@Dao
interface FilterCategoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(categories: List<BeanFilterCategory>)

    @Query("select * from BeanFilterCategory order by sequence asc")
    fun getSortedCategories(): List<BeanFilterCategory>

    @Query("delete from BeanFilterCategory")
    fun clear()
}
